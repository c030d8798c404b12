/*
 * Gates the launch of GameActivity behind a user agreement dialog and then runtime permissions. On
 * agreement, checkPermissions either finds the storage and phone-state permissions all granted, so
 * skipToGame starts the game and closes the splash, or requests the missing ones. That answer
 * arrives in onRequestPermissionsResult, which continues to the game on a grant or shows a dialog
 * offering to ask again or quit.
 */
package com.sdk.agent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.game.GameActivity;
import com.zenravio.sdk.protocol.IProtocolListener;
import com.zenravio.sdk.protocol.ProtocolDialog;

import java.util.ArrayList;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 需要用户同意协议
        ProtocolDialog.showDialog(this, false, protocolListener);
    }

    private IProtocolListener protocolListener = new IProtocolListener() {
        @Override
        public void onAgreed() {
            // When permissions are still missing, checkPermissions has already requested them and
            // the game starts later from onRequestPermissionsResult.
            if (checkPermissions()) SplashActivity.this.skipToGame();
            Log.i("Sdk", "protocal agreed!");
        }
    };

    public void skipToGame() {
        Intent intent = new Intent(this, GameActivity.class);
        this.startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the game does not return
        // to it.
        this.finish();
    }

    private static final int PERMISSION_CODE = 220190430;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_CODE:
                // Only the first result is checked, so with two permissions requested the game
                // starts if the first was granted even if the second was denied; an empty result
                // array counts as denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("sdki", "onRequestPermissionsResult: suc");
                    this.skipToGame();
                } else {
                    Log.d("sdki", "onRequestPermissionsResult: err");
                    // The dialog is non-cancelable, so the user must pick: authorize rechecks and
                    // may request again, while cancel closes the splash without starting the game.
                    new AlertDialog.Builder(this).setTitle("授权").setMessage("是否对应用进行授权?")
                            .setPositiveButton("授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (checkPermissions()) skipToGame();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setCancelable(false).show();
                }
                return;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断版本是6.0及以上，否则就不需要处理
            ArrayList<String> neededPermissions = new ArrayList<String>();
            // Three permissions are required; any one missing triggers a request for just the
            // missing ones.
            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            neededPermissions.add(Manifest.permission.READ_PHONE_STATE);

            //根据当前需要申请的权限进行处理
            return checkAndRequestPermissions(neededPermissions);
        } else {
            //不需要处理
            return true;
        }
    }

    private boolean checkAndRequestPermissions(ArrayList<String> neededPermissions) {
        // Works on a copy, so the caller's list is left unchanged.
        ArrayList<String> neededList = new ArrayList<String>(neededPermissions);
        ArrayList<String> requestList = new ArrayList<String>();

        for (String permission : neededList) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            //判断每个权限是不是已经获得
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                //如果没获得就加入到待获取列表
                requestList.add(permission);
            }
        }
        if (requestList.size() == 0) {
            //全部已经授权，处理结束
            return true;
        }
        // requestList holds only the permissions not yet granted.
        String[] permissions = requestList.toArray(new String[0]);

        // This second version check is needed because Activity.requestPermissions exists only from
        // API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //请求缺失的权限
            requestPermissions(permissions, PERMISSION_CODE);
        }
        // False means a request is pending; the caller must wait for onRequestPermissionsResult
        // instead of starting the game.
        return false;
    }


    public int getBackgroundColor() {
        return Color.WHITE;
    }
}
