/*
 * Binds a list of employee records to list rows, each showing the employee's name and code with a
 * delete control and an edit control. getView reuses a recycled row through the holder stored in
 * its tag, fills both text fields, and rebinds both click handlers to the record at that position.
 * Clicks go to the single listener set through setOnEmployeeActionListener, and until one is set
 * they do nothing. The constructor keeps the caller's list itself, so a caller that changes the
 * list must call notifyDataSetChanged before the rows show the change.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mine.entity.EmployeeEntity;

import java.util.List;

public class EmployeeAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept as passed in, and read directly by getCount, getItem and getView, so it must not be
     * null.
     */
    private List<EmployeeEntity.EmployeeData.EmployeeInfo> employees;

    public EmployeeAdapter(Context context, List<EmployeeEntity.EmployeeData.EmployeeInfo> employees) {
        this.context = context;
        this.employees = employees;
    }

    @Override
    public int getCount() {
        return employees.size();
    }

    @Override
    public Object getItem(int position) {
        return employees.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EmployeeViewHolder holder;
        // A null convertView means there is no row to reuse, so one is inflated and its child
        // views are cached in a holder set as the tag. Later calls for recycled rows read the
        // holder back instead of searching the view tree again.
        if (convertView == null) {
            holder = new EmployeeViewHolder();
            convertView = View.inflate(context, R.layout.employee_adatper_layout, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_employee_name);
            holder.accountView = (TextView) convertView.findViewById(R.id.tv_employee_acc);
            holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.ll_employee_del);
            holder.editLayout = (LinearLayout) convertView.findViewById(R.id.ll_employee_edit);
            convertView.setTag(holder);
        } else {
            holder = (EmployeeViewHolder) convertView.getTag();
        }

        // Final so the click handlers below capture this position's record. A recycled row gets
        // new listeners on every bind, so a click always reports the record the row now shows.
        final EmployeeEntity.EmployeeData.EmployeeInfo info = employees.get(position);

        // An empty or null name is set to an empty string rather than skipped, because otherwise a
        // recycled row would keep the previous employee's text.
        if (!TextUtils.isEmpty(info.getEmployeeName())) {
            holder.nameView.setText(info.getEmployeeName());
        } else {
            holder.nameView.setText("");
        }

        if (!TextUtils.isEmpty(info.getEmployeeCode())) {
            holder.accountView.setText(info.getEmployeeCode());
        } else {
            holder.accountView.setText("");
        }

        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is read at click time, not bind time, so one set after the rows are
                // drawn still receives clicks.
                if (listener != null) {
                    listener.onDelete(info);
                }
            }
        });

        holder.editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onEdit(info);
                }
            }
        });

        return convertView;
    }

    class EmployeeViewHolder {

        TextView nameView;
        TextView accountView;
        LinearLayout deleteLayout;
        LinearLayout editLayout;
    }

    /**
     * Optional single receiver for delete and edit clicks. While it is null, clicks are ignored.
     */
    private OnEmployeeActionListener listener;

    public void setOnEmployeeActionListener(OnEmployeeActionListener listener) {
        this.listener = listener;
    }

    interface OnEmployeeActionListener {
        void onDelete(EmployeeEntity.EmployeeData.EmployeeInfo employee);
        void onEdit(EmployeeEntity.EmployeeData.EmployeeInfo employee);
    }
}
