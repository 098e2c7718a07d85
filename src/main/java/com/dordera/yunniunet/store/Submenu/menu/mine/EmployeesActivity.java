/*
 * Shows the store's employees in a paged list with pull-to-refresh and scroll-to-end loading, and
 * lets the user add, edit or delete them. Both load paths build the same query from pageNo and
 * pageSize and fill the shared employees list that the adapter displays: a response for page 1
 * replaces the list, and later pages append to it. The scroll callbacks record the first and last
 * positions. When scrolling stops at the end and pageNo is below totalPages, pageNo advances and
 * the next page loads. Deleting an employee, or a child screen returning result 5, reloads from
 * page 1. On a token error, the app renews the login and then repeats the same request.
 */
package com.dordera.yunniunet.store.Submenu.menu.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordera.yunniunet.store.R;
import com.dordera.yunniunet.store.Submenu.menu.mine.entity.EmployeeEntity;
import com.dordera.yunniunet.store.Submenu.menu.mine.entity.EmployeeEntity.EmployeeData.EmployeeInfo;
import com.dordera.yunniunet.store.base.BaseActivity;
import com.dordera.yunniunet.store.base.BaseEntity;
import com.dordera.yunniunet.store.common.utils.AppHelper;
import com.dordera.yunniunet.store.common.utils.PromptDialog;
import com.dordera.yunniunet.store.common.utils.ToastUtils;
import com.dordera.yunniunet.store.common.utils.UserPrefs;
import com.dordera.yunniunet.store.http.ErrorCallback;
import com.dordera.yunniunet.store.http.HttpClient;
import com.dordera.yunniunet.store.http.ResponseCallback;
import com.dordera.yunniunet.store.http.status.ErrorCodeChecker;
import com.dordera.yunniunet.store.http.token.AccessTimeOut;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmployeesActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        EmployeeAdapter.OnEmployeeActionListener
{
    /** View */
    private Context context;
    private RelativeLayout noDataLayout;
    private LinearLayout networkErrorLayout;
    private TextView titleTextView;
    private TextView addEmployeeButton;

    private ListView listView;
    private EmployeeAdapter adapter;
    /**
     * Backing list given to the adapter in initData. It is only ever cleared and appended in
     * place, never reassigned, so the adapter always sees the same instance.
     */
    private List<EmployeeInfo> employees;

    /** 刷新控件 */
    private SwipeRefreshLayout refreshLayout;

    /** 第一个可见条目的位置 */
    private int firstVisiblePosition;

    /** 最后一条的位置 */
    private int lastVisiblePosition;

    /**
     * Current 1-based page. It is set to 1 for full loads, raised by one on scroll-to-end, and
     * lowered again when a request fails.
     */
    private int pageNo;
    /**
     * Page count from the last successful response. It starts at 0, so no scroll-triggered page is
     * requested until the first load succeeds.
     */
    private int totalPages;
    /**
     * Sent as pageSize with every list request.
     */
    private final int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees);
        // Views must exist before initData, because it attaches the adapter to listView.
        initViews();
        initData();
    }

    public void initViews() {
        context = this;

        findViewById(R.id.back_button).setOnClickListener(this);
        titleTextView = (TextView) findViewById(R.id.title_textview);
        titleTextView.setText("员工管理");

        networkErrorLayout = (LinearLayout) findViewById(R.id.ll_notnetwork);
        networkErrorLayout.setOnClickListener(this);
        noDataLayout = (RelativeLayout) findViewById(R.id.nodata_layout);

        // The header's add_bank view is reused as the add-employee button and made visible, since
        // the layout starts it hidden or unlabelled.
        addEmployeeButton = (TextView) findViewById(R.id.add_bank);
        addEmployeeButton.setText("添加员工");
        addEmployeeButton.setVisibility(View.VISIBLE);
        addEmployeeButton.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_employee);
        refreshLayout.setOnRefreshListener(this);

        listView = (ListView) findViewById(R.id.lv_employee);
        // The scroll callbacks drive both next-page loading and whether pull-to-refresh is
        // enabled.
        listView.setOnScrollListener(this);
    }

    public void initData() {
        employees = new ArrayList<>();
        // The adapter holds the same list object that the response callbacks fill, so
        // notifyDataSetChanged is enough to show new rows.
        adapter = new EmployeeAdapter(context, employees);
        listView.setAdapter(adapter);
        adapter.setOnEmployeeActionListener(this);

        // The first load always starts at page 1.
        loadEmployees(true);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.add_bank:
                intent = new Intent(context, AddEmployeActivity.class);
                // Request code 2. onActivityResult ignores request codes and reacts only to result
                // code 5.
                startActivityForResult(intent, 2);
                break;
            case R.id.ll_notnetwork:
                // Tapping the network-error panel retries from page 1.
                loadEmployees(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDelete(final EmployeeInfo employee) {
        // Nothing is sent until the user confirms; only the yes button starts the delete request.
        PromptDialog promptDialog = new PromptDialog(context);
        promptDialog.setYesListener(new PromptDialog.OnYesClickListener() {
            @Override
            public void onYesClicked() {
                deleteEmployee(employee);
            }
        });
        promptDialog.show();
    }

    @Override
    public void onEdit(EmployeeInfo employee) {
        Intent intent = new Intent(context, ResetEmployeePwdActivity.class);
        // EmployeeInfo is passed as an extra, so it must be a Serializable or Parcelable type for
        // this putExtra overload to apply.
        intent.putExtra("data", employee);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging and refresh-enable checks run only once scrolling stops, not on every scroll
        // frame.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Pull-to-refresh is allowed only when the first row is at the top, so a downward
            // swipe in mid-list scrolls instead of refreshing.
            if (this.firstVisiblePosition == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }

            // lastVisiblePosition comes from onScroll as totalItemCount - 1. For example, with 10
            // rows loaded it is 9. If row 9 is on screen, pageNo is 1 and totalPages is 3, then
            // pageNo becomes 2 and page 2 is appended.
            if (listView.getLastVisiblePosition() == lastVisiblePosition) {
                if (pageNo < totalPages) {
                    pageNo++;
                    loadEmployees(false);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.firstVisiblePosition = firstVisibleItem;
        // Index of the last loaded row, not of the last row on screen; it is -1 when the list is
        // empty.
        this.lastVisiblePosition = totalItemCount - 1;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh calls refreshEmployees directly. It skips loadEmployees' network check
        // and never touches the network-error panel.
        pageNo = 1;
        refreshEmployees();
    }

    private void loadEmployees(boolean resetPage) {
        // With no network no request is sent: the error panel is shown, any running refresh
        // spinner is stopped and a toast appears.
        if (AppHelper.isNetworkAvailable(context)) {
            networkErrorLayout.setVisibility(View.GONE);
            // Both branches send the same request; resetPage only decides whether pageNo is first
            // set back to 1.
            if (resetPage) {
                pageNo = 1;
                requestEmployees();
            } else {
                requestEmployees();
            }
        } else {
            networkErrorLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            ToastUtils.showToast(context, R.string.net_conn_failed);
        }
    }

    private void requestEmployees() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("storeId", UserPrefs.getInstance().getBsId());
        params.put("pageNo", pageNo + "");
        params.put("pageSize", pageSize + "");
        // The three search filters are sent as the literal text "null" rather than being left out.
        params.put("employeeCode", "null");
        params.put("employeeName", "null");
        params.put("employeeTel", "null");

        HttpClient.request(context, "get", "https://api.shop.example/stores/stores", "/BsStoresEmployeesService/selectEmployeeByKeyShard",
                params, EmployeeEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            EmployeeEntity entity = (EmployeeEntity) object;
                            String status = entity.getStatus();

                            if (TextUtils.equals("1", status)) { // 操作成功
                                // Page 1 replaces the list, so a reload after an add or delete
                                // does not duplicate rows; later pages append.
                                if (pageNo == 1) {
                                    EmployeesActivity.this.employees.clear();
                                }
                                totalPages = entity.getData().getTotalPage();
                                employees.addAll(entity.getData().getDataList());

                                // Emptiness is checked on the merged list, so the empty panel
                                // appears only when nothing at all is loaded.
                                if (employees.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }

                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                // AccessTimeOut renews the login, and reRequest then repeats this
                                // same page request with the current pageNo.
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        requestEmployees();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                        }

                        // Runs for every response, including null and non-success statuses, so the
                        // spinner always stops.
                        refreshLayout.setRefreshing(false);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {
                        // Undoes the scroll's pageNo++ so the same page is requested again on the
                        // next scroll to the end; for example, a failed page 3 leaves pageNo at 2.
                        if (pageNo != 1) {
                            pageNo--;
                        }
                        ToastUtils.showToast(context, error);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Same query and merge as requestEmployees, but sent through HttpClient.requestForRefresh.
     * onRefresh sets pageNo to 1 first, so the result replaces the list.
     */
    private void refreshEmployees() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("storeId", UserPrefs.getInstance().getBsId());
        params.put("pageNo", pageNo + "");
        params.put("pageSize", pageSize + "");
        params.put("employeeCode", "null");
        params.put("employeeName", "null");
        params.put("employeeTel", "null");

        HttpClient.requestForRefresh(context, "get", "https://api.shop.example/stores/stores", "/BsStoresEmployeesService/selectEmployeeByKeyShard",
                params, EmployeeEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            EmployeeEntity entity = (EmployeeEntity) object;
                            String status = entity.getStatus();

                            if (TextUtils.equals("1", status)) { // 操作成功
                                if (pageNo == 1) {
                                    EmployeesActivity.this.employees.clear();
                                }
                                totalPages = entity.getData().getTotalPage();
                                employees.addAll(entity.getData().getDataList());

                                if (employees.size() == 0) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }

                                adapter.notifyDataSetChanged();
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        // After token renewal, the refresh request is repeated
                                        // rather than the paged one.
                                        refreshEmployees();
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                        }

                        refreshLayout.setRefreshing(false);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {
                        if (pageNo != 1) {
                            pageNo--;
                        }
                        ToastUtils.showToast(context, error);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    private void deleteEmployee(final EmployeeInfo employee) {
        Map<String, String> params = new LinkedHashMap<>();
        // Only the employee's id identifies the record to delete.
        params.put("empId", employee.getId());

        HttpClient.request(context, "DELETE", "https://api.shop.example/stores/stores", "/BsStoresEmployeesService/deleteEmployee",
                params, BaseEntity.class, new ResponseCallback() {
                    @Override
                    public void onResponse(Object object) {
                        if (object != null) {
                            BaseEntity entity = (BaseEntity) object;
                            String status = entity.getStatus();
                            if (TextUtils.equals("1", status)) { // 操作成功
                                // After a successful delete, the whole list reloads from page 1
                                // instead of the row being removed locally.
                                loadEmployees(true);
                                ToastUtils.showToast(context, "删除成功");
                            } else if (ErrorCodeChecker.isTokenError(status)) {
                                new AccessTimeOut(context) {
                                    @Override
                                    public void reRequest() {
                                        // Retries the delete for the same employee once the token
                                        // is renewed.
                                        deleteEmployee(employee);
                                    }

                                    @Override
                                    public void reLoginError() {

                                    }
                                }.loginToken(0);
                            } else {
                                ToastUtils.showToast(context, entity.getMsg());
                            }
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void error(String error) {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child screen returning result code 5 triggers a reload from page 1, whichever
        // request code started it.
        if (resultCode == 5) {
            loadEmployees(true);
        }
    }
}
