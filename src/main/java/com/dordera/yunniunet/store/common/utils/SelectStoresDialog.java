/*
 * Builds and shows an AlertDialog in one of two forms chosen by mode. In mode 1 it is a plain
 * notice with a dismiss button and no callbacks. Otherwise it shows the bsName of each store as a
 * single-choice list with the first entry marked, reports each tap through onStoreSelected and the
 * positive button through onConfirm. setStoreList and setOnStoreSelectListener must be called
 * before show, which reads both when it builds the dialog.
 */
package com.dordera.yunniunet.store.common.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dordera.yunniunet.store.http.token.TokenBean;

import java.util.List;

/**
 * Lets a user with several stores choose the one to enter. Built with mode 1, it instead explains
 * the grant of rights that a store application gives.
 */
public class SelectStoresDialog {

    private final Context context;
    private final int mode;
    /**
     * Must be non-null whenever show builds a store list, that is, in every mode but 1.
     */
    private List<TokenBean.StoreData> storeList;
    private OnStoreSelectListener listener;

    public interface OnStoreSelectListener {
        void onStoreSelected(int position);

        void onConfirm();
    }

    public SelectStoresDialog(Context context) {
        this(context, 0);
    }

    public SelectStoresDialog(Context context, int mode) {
        // Any mode other than 1 gives the store list.
        this.context = context;
        this.mode = mode;
    }

    public void setStoreList(List<TokenBean.StoreData> storeList) {
        this.storeList = storeList;
    }

    public void setOnStoreSelectListener(OnStoreSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (mode == 1) {
            builder.setTitle("授权说明")
                    .setMessage("提交申请即授权平台审核并展示您填写的门店信息、营业执照与门店照片。")
                    .setPositiveButton("知道了", null);
        } else {
            // Names keep the list order, so the which value passed back indexes storeList.
            String[] names = new String[storeList.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = storeList.get(i).getBsName();
            }
            builder.setTitle("选择门店")
                    .setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onStoreSelected(which);
                            }
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onConfirm();
                            }
                        }
                    });
        }
        builder.show();
    }
}
