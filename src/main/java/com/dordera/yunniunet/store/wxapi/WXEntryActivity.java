/*
 * Receives WeChat SDK results in an activity. onCreate hands the launching intent to the SDK,
 * which calls back onResp. Login and share results are mapped to an int code and sent as in-app
 * broadcasts; a successful login code also goes to a static callback. The activity finishes after
 * every response.
 */
package com.dordera.yunniunet.store.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dordera.yunniunet.store.common.utils.LogUtils;
import com.dordera.yunniunet.store.common.utils.ToastUtils;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Created in onCreate with signature checking off and used only to dispatch the starting
     * intent.
     */
    private IWXAPI api;

    /**
     * 微信授权登陆回调接口
     */
    public interface AuthCallback {
        void onAuthCode(String code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }


    @Override
    public void onResp(BaseResp baseResp) {
        // Both branches use the same codes: 0 success, 1 denied, 2 cancelled, -1 any other error
        // code.
        int result = 0;
        LogUtils.logInfo("IA", "type：" + baseResp.getType());
        LogUtils.logInfo("IA", "errCode：" + baseResp.errCode);

        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            String code = null;
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    code = ((SendAuth.Resp) baseResp).code;
                    // Because the field is static, one callback serves every instance, and it runs
                    // before the broadcast; with no callback set, only the broadcast reports the
                    // code.
                    if (callback != null) {
                        callback.onAuthCode(code);
                    }
                    LogUtils.logInfo("IA", code);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = 2;
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = 1;
                    break;
                default:
                    result = -1;
                    break;
            }
            Intent intent = new Intent("store_login");
            intent.putExtra("respCode", result);
            // Only a success carries "code"; a cancelled login, for example, sends respCode 2 with
            // no code extra.
            if (result == 0) {
                intent.putExtra("code", code);
            }
            // Limits delivery to receivers in this app's own package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = 0;
                    ToastUtils.showToast(this, "分享成功");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ToastUtils.showToast(this, "分享已取消");
                    result = 2;
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    ToastUtils.showToast(this, "分享已拒绝");
                    result = 1;
                    break;
                default:
                    result = -1;
                    break;
            }
            Intent intent = new Intent("com.tencent.wechat.share");
            intent.setPackage(getPackageName());
            intent.putExtra("respCode", result);
            sendBroadcast(intent);
        }

        // Runs for every response type, including types neither branch handles, so this screen
        // never stays open.
        finish();
    }

    public static AuthCallback callback;

    public void setCallback(AuthCallback callback) {
        WXEntryActivity.callback = callback;
    }
}
