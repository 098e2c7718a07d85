/*
 * Shows the activity_edit_bank layout and has no behaviour of its own.
 */
package com.dordera.yunniunet.store.Submenu.menu.mybank;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dordera.yunniunet.store.R;

public class EditBankActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bank);
    }
}
