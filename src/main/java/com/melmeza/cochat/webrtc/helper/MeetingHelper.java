/*
 * Opens the two kinds of call screens after runtime permission checks. Both methods cast the
 * caller to PermissionActivity, ask for the camera first and then ask for audio recording from
 * inside that listener's callback. Only the inner callback builds and launches the Intent. Group
 * calls go to WooGeenActivity with a result request code, while one-to-one calls go to
 * InvitationActivity with no result.
 */
package com.melmeza.cochat.webrtc.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.webrtc.activity.other.InvitationActivity;
import com.melmeza.cochat.webrtc.activity.other.WooGeenActivity;
import com.melmeza.echat.R;

import hei.permission.PermissionActivity;

import java.util.List;

public class MeetingHelper {

    /**
     * Callers must pass an Activity that is a PermissionActivity, or the cast below throws
     * ClassCastException. The type value travels to the call screen as the "conferenceType" extra.
     */
    public static void startGroupCall(final Activity context,
                                      final String url,
                                      final String roomId,
                                      final String password,
                                      final String groupId,
                                      final int REQUEST_CODE_video,
                                      final List<Bean> users,
                                      final int type) {

        ((PermissionActivity) context).checkPermission(
                new PermissionActivity.CheckPermListener() {
                    @Override
                    public void superPermission() {
                        ((PermissionActivity) context)
                                .checkPermission(
                                        new PermissionActivity.CheckPermListener() {
                                            @Override
                                            public void superPermission() {
                                                // This runs only from the audio check's callback,
                                                // which itself runs only from the camera check's
                                                // callback, so camera and audio are always requested
                                                // in that order before the screen opens.
                                                Intent intent = new Intent(context, WooGeenActivity.class);
                                                intent.putExtra("roomUrl", url);
                                                intent.putExtra("roomId", roomId);
                                                intent.putExtra("password", password);
                                                intent.putExtra("groupid", groupId);
                                                // The participant list is passed as a single JSON
                                                // string rather than as objects, so the receiving
                                                // screen has to parse it back.
                                                intent.putExtra("users", JsonUtils.toJson(users));
                                                intent.putExtra("conferenceType", type);
                                                // The outcome comes back to the caller's
                                                // onActivityResult under REQUEST_CODE_video, letting
                                                // the caller react when the group call screen
                                                // closes.
                                                context.startActivityForResult(intent, REQUEST_CODE_video);
                                            }
                                        }, R.string.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO
                                );
                    }
                }, R.string.camera, Manifest.permission.CAMERA
        );
    }

    /**
     * Uses the same camera-then-audio chain as startGroupCall, but for a call to the single peer
     * P2PdestId, with isAuth passed on as the "ISAUTH" extra.
     */
    public static void startUserCall(final Activity context,
                                     final String url,
                                     final String P2PdestId,
                                     final boolean isAuth,
                                     final int type,
                                     final String roomId
    ) {

        ((PermissionActivity) context).checkPermission(
                new PermissionActivity.CheckPermListener() {
                    @Override
                    public void superPermission() {

                        ((PermissionActivity) context)
                                .checkPermission(
                                        new PermissionActivity.CheckPermListener() {
                                            @Override
                                            public void superPermission() {
                                                Intent intent = new Intent(context, InvitationActivity.class);
                                                intent.putExtra("roomUrl", url);
                                                intent.putExtra("conferenceType", type);
                                                intent.putExtra("P2PdestId", P2PdestId);
                                                intent.putExtra("ISAUTH", isAuth);
                                                // When roomId is empty the extra is left out
                                                // entirely, so the receiving screen finds no
                                                // "roomId" key rather than an empty value.
                                                if (StringUtils.isNotEmpty(roomId)) {
                                                    intent.putExtra("roomId", roomId);
                                                }
                                                // This is a plain startActivity: unlike the group
                                                // call, no result is returned to the caller.
                                                context.startActivity(intent);
                                            }
                                        }, R.string.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO
                                );

                    }
                }, R.string.camera, Manifest.permission.CAMERA
        );
    }
}
