/*
 * Receives WeChat Pay results. onCreate and onNewIntent both pass their intent to the SDK, which
 * calls onResp. Only a successful payment is broadcast in-app; failures and cancels just show a
 * toast. The activity finishes after every response.
 */
package com.dordera.yunniunet.store.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dordera.yunniunet.store.common.utils.LogUtils;
import com.dordera.yunniunet.store.common.utils.ToastUtils;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent matched to the result being handled when the
        // activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq baseReq) {
		
	}

	@Override
	public void onResp(BaseResp baseResp) {
        LogUtils.logInfo("IA", "type：" + baseResp.getType());
        LogUtils.logInfo("IA", "errCode：" + baseResp.errCode);

		 if(baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            // Error codes other than these three, such as auth denied, produce neither a toast nor
            // a broadcast.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    Intent intent = new Intent("com.tencent.wechat.pay");
                    intent.setPackage(getPackageName());
                    // Success is the only case that reaches receivers, so they only ever see
                    // respCode 0.
                    intent.putExtra("respCode", 0);
                    sendBroadcast(intent);
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    ToastUtils.showToast(this, "支付失败");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ToastUtils.showToast(this, "支付已取消");
                    break;
            }
		}

        finish();
	}
}
