/*
 * Performs an authorization-code exchange against an auth host. On a background thread, it first
 * posts to AuthServ with the device UUID, the current session token and the client id to obtain a
 * code. It then posts that code with the client id and secret to TokenServ and reports the final
 * OutBean through a CmdCallback. All parameters travel in the URL query, built by getAuthUrl and
 * getTokenUrl, and the two send helpers differ only in which ShortConnection POST method they use.
 * The host is fixed per instance at construction.
 */
package com.melmeza.function.sso;

import android.util.Log;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.db.HxHelper;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.CmdCallbackUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.news.utils.LogUtil;

public class TokenCreator {
    /**
     * Always ends with "/", so the relative service paths can be appended directly.
     */
    private String oauthHost;
    private static final String TAG = "TokenCreator";

    private static final String URL_AUTH = "rh-auth/AuthServ";
    private static final String URL_TOKEN = "rh-auth/TokenServ";

    /**
     * Query parameter name shared by the auth and token URLs.
     */
    public static final String CLIENT_ID = "client_id";

    public TokenCreator(String oauthHost) {
        // The trailing slash is added here once, so the URL builders never need to check for it.
        if (!oauthHost.endsWith("/")) {
            oauthHost += "/";
        }
        this.oauthHost = oauthHost;
    }

    private String getAuthUrl(String client_id) {
        StringBuilder retUrl = new StringBuilder();
        retUrl.append(oauthHost);
        retUrl.append(URL_AUTH);

        // The builder uses "&" if the assembled string already contains a query, otherwise "?".
        if (retUrl.indexOf("?") > 0) {
            retUrl.append("&");
        } else {
            retUrl.append("?");
        }
        retUrl.append("device=");
        retUrl.append(ServiceContext.getUUID());
        retUrl.append("&token=");
        // The current login token identifies the user to the auth service, together with the
        // device UUID.
        retUrl.append(HxHelper.getInstance().getModel().getToken());
        retUrl.append("&");
        retUrl.append(CLIENT_ID);
        retUrl.append("=");
        retUrl.append(client_id);
        retUrl.append("&redirect_uri=");
        // redirect_uri is sent as the literal text "null", and response_type asks for a code
        // rather than a token.
        retUrl.append("null");
        retUrl.append("&response_type=");
        retUrl.append("code");
        return retUrl.toString();
    }

    public void auth(final String client_id, final String client_secret, final CmdCallback cb) {
        // Both network steps run off the caller's thread, and the result arrives through cb from
        // the connection callbacks.
        new Thread() {
            @Override
            public void run() {
                String authUrl = getAuthUrl(client_id);

                LogUtil.i(TAG,"auth() requesting auth code");

                sendRequest(authUrl, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        LogUtil.i(TAG,"auth() auth response received");
                        if (outBean == null) {
                            CmdCallbackUtils.error(cb, "Invalid Request.");
                            return;
                        }

                        // A non-ok response is passed to cb unchanged, so the caller sees the
                        // server's own error.
                        if (!outBean.isOk()) {
                            CmdCallbackUtils.error(cb, outBean);
                            return;
                        }

                        // The auth code is read from the "code" field and must be non-empty before
                        // the second step runs.
                        final String auth_code = outBean.getStr("code");
                        if (StringUtils.isEmpty(auth_code)) {
                            CmdCallbackUtils.error(cb, "AuthCode is empty.");
                            return;
                        }

                        // Second step: the code is exchanged for a user token, and the ok/not-ok
                        // result decides between success and error on cb.
                        getUserToken(client_id, client_secret, auth_code, new ShortConnHandler() {
                            @Override
                            public void onSuccess(OutBean outBean) {
                                if (outBean == null) {
                                    CmdCallbackUtils.error(cb, "Invalid auth code.");
                                }

                                // getUserToken reports a server rejection through onSuccess with a
                                // non-ok bean, and this branch turns that into an error on cb.
                                if (outBean.isOk()) {
                                    CmdCallbackUtils.success(cb, outBean);
                                } else {
                                    CmdCallbackUtils.error(cb, outBean);
                                }
                            }

                            @Override
                            public void onError(OutBean outBean) {
                                CmdCallbackUtils.error(cb, outBean);
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        CmdCallbackUtils.error(cb, outBean);
                    }
                });
            }
        }.start();
    }

    private String getTokenUrl(String client_id, String client_secret, String auth_code) {
        StringBuilder tokenUrl = new StringBuilder();
        tokenUrl.append(oauthHost);
        tokenUrl.append(URL_TOKEN);
        if (tokenUrl.indexOf("?") > 0) {
            tokenUrl.append("&");
        } else {
            tokenUrl.append("?");
        }

        // The grant type is fixed to authorization_code, matching response_type=code in the auth
        // request.
        tokenUrl.append("grant_type=");
        tokenUrl.append("authorization_code");

        tokenUrl.append("&");
        tokenUrl.append(CLIENT_ID);
        tokenUrl.append("=");
        tokenUrl.append(client_id);

        tokenUrl.append("&client_secret=");
        tokenUrl.append(client_secret);
        tokenUrl.append("&code=");
        tokenUrl.append(auth_code);
        tokenUrl.append("&redirect_uri=");

        tokenUrl.append("null");

        return tokenUrl.toString();
    }


    private void getUserToken(String client_id, String client_secret, String auth_code, final ShortConnHandler shortConnHandler) {
        try {
            final String tokenUrl = getTokenUrl(client_id, client_secret, auth_code);
            sendRequestGetToken(tokenUrl, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    // On success the response is copied into a fresh bean that is explicitly
                    // marked ok before being handed on.
                    OutBean returnOut = new OutBean();
                    if (outBean == null) {
                        return;
                    }
                    if (!outBean.isOk()) {
                        // A rejected response goes to onSuccess, not onError; the caller
                        // distinguishes the two cases with isOk().
                        shortConnHandler.onSuccess(outBean);
                        return;
                    }
                    EMLog.i(TAG, "getUserToken result received");
                    returnOut.copyFrom(outBean);
                    returnOut.setOk();
                    shortConnHandler.onSuccess(returnOut);
                }

                @Override
                public void onError(OutBean outBean) {
                    shortConnHandler.onError(outBean);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void sendRequest(String url, ShortConnHandler handler) {
        // The body is null because every parameter is already in the URL.
        ShortConnection.getHtmlFromUrlPost(url, null, handler);
    }

    private void sendRequestGetToken(String url, ShortConnHandler handler) {
        // Same as sendRequest, but through the form-urlencoded POST helper used for the token
        // endpoint.
        ShortConnection.getHtmlFromUrlBydoPostwww_form_urlencoded(url, null, handler);
    }
}
