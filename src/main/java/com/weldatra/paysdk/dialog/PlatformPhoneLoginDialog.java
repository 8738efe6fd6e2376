/*
 * Shows a frameless dialog for logging in with a phone number and a verification code.
 * onCreateView inflates a layout looked up by name and starts a background thread that downloads
 * the logo; the result returns to the UI thread through logoHandler. The send-code and login
 * buttons hand the trimmed inputs to the LoginCallback. A countdown reaches the send-code button
 * through sendCountdown and countdownHandler. Builder creates the dialog, shows it and pushes it
 * onto the DialogManager stack. Switching to password login or pressing back removes it from that
 * stack before dismissing it.
 */
package com.weldatra.paysdk.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldatra.paysdk.task.TaskDispatcher;
import com.weldatra.paysdk.callback.LoginCallback;
import com.weldatra.paysdk.callback.ViewActionListener;
import com.weldatra.paysdk.config.AppConfig;
import com.weldatra.paysdk.listener.SafeClickListener;
import com.weldatra.paysdk.timer.CountdownListener;
import com.weldatra.paysdk.utils.Logger;
import com.weldatra.paysdk.utils.ResourceUtil;
import com.weldatra.paysdk.view.util.DialogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 手机验证码登录弹窗
 */
public class PlatformPhoneLoginDialog extends DialogFragment implements CountdownListener, View.OnClickListener
{
    /**
     * Every resource lookup by name uses this, so it must be set before onCreateView runs.
     */
    private Context context;
    private DialogInterface.OnKeyListener keyListener;
    private View.OnClickListener switchListener;
    private LoginCallback registerListener;
    private ViewActionListener actionListener;

    /**
     * Read once when the instance is constructed, so a later change in AppConfig does not reach
     * this dialog.
     */
    private String logoUrl = AppConfig.getInstance().getLogoUrl();
    /**
     * Written by the download thread and disconnected in its finally block.
     */
    private HttpURLConnection connection;
    private Bitmap logoBitmap;
    private ImageView logoView;

    EditText messageInput;
    EditText accountInput;
    TextView sendCodeView;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog.
     * Message 1 means a bitmap was decoded and stored in logoBitmap; -1 means the URL could not be
     * parsed.
     */
    @SuppressLint("HandlerLeak")
    Handler logoHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    // The view lookup can return null, and decodeStream returns null for
                    // undecodable data, so either check leaves the layout's own image in place.
                    if(logoView != null && logoBitmap != null){
                        logoView.setImageBitmap(logoBitmap);
                    }

                    Logger.info("PlatformRegisterDialog","\u4e0b\u8f7dlogo\u6210\u529f");
                    break;
                case -1:
                    Logger.info("PlatformRegisterDialog","\u4e0b\u8f7dlogo\u5931\u8d25 ");
                    break;

            }
        }
    };

    /**
     * Android recreates fragments through the no-argument constructor, so after recreation context
     * is null until onCreate takes the activity.
     */
    @SuppressLint("ValidFragment")
    public PlatformPhoneLoginDialog(Context context) {
        this.context = context;
    }

    public PlatformPhoneLoginDialog() {
    }

    /**
     * The view is found on the calling thread, but the network work runs on a new thread because
     * network access on the main thread throws NetworkOnMainThreadException.
     */
    private void loadLogo(View view){
        logoView = view.findViewById(ResourceUtil.getResourceId(context, "id", "mch_iv_log"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadLogo();
            }
        }).start();

    }

    /**
     * Fetches logoUrl with a GET request and stores the decoded bitmap in a field before posting
     * message 1, so the handler reads a bitmap that is already set.
     */
    private void downloadLogo() {
        InputStream inputStream = null;
        try {
            URL url = new URL(logoUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // Only a 200 response is decoded; any other status posts no message.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                logoBitmap = BitmapFactory.decodeStream(inputStream);
                logoHandler.sendEmptyMessage(1);
            }

        } catch ( MalformedURLException e) {
            // A malformed URL is the only case that posts -1; an IOException is only printed, so
            // the handler gets no message.
            logoHandler.sendEmptyMessage(-1);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed before the connection is disconnected, whichever path the try
            // block took.
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * Lets a caller enable the button again, for example after a failed send, with the same label
     * the countdown restores on "0". It does nothing before onCreateView has set sendCodeView.
     */
    public void resetSendButton(){
        if(sendCodeView!=null){
            sendCodeView.setEnabled(true);
            sendCodeView.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
        }
    }

    public void setKeyListener(DialogInterface.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setSwitchListener(View.OnClickListener switchListener) {
        this.switchListener = switchListener;
    }

    public void setFocusListener(View.OnFocusChangeListener focusListener) {
    }

    public void setRegisterListener(LoginCallback registerListener) {
        this.registerListener = registerListener;
    }

    public void setActionListener(ViewActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void sendCountdown(String countdownText) {
        Message msg = new Message();
        msg.what = 0;
        msg.obj = countdownText;
        countdownHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(sendCodeView != null){
                // The constant comes first in the comparison, so a null msg.obj falls through to
                // the disabled branch and no exception is thrown.
                if("0".equals(msg.obj)){
                    sendCodeView.setEnabled(true);
                    sendCodeView.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
                }else{
                    sendCodeView.setEnabled(false);
                    sendCodeView.setText((String)msg.obj);
                }
            }
        }
    };

    public void setCloseListener(View.OnClickListener closeListener) {
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Falls back to the host activity when the framework recreated the fragment through the
        // no-argument constructor.
        super.onCreate(savedInstanceState);
        if (context == null) {
            context = getActivity();
        }
        int style =  ResourceUtil.getResourceId(context, "style", "mch_MCCustomDialog");
        // setStyle must run here, before the dialog is created, for the frameless style to take
        // effect.
        setStyle(STYLE_NO_FRAME, style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are looked up by name at run time, so renaming a resource
        // only fails when this code runs.
        View view = inflater.inflate(ResourceUtil.getResourceId(context, "layout", "mch_dialog_platform_phone_login"), container, false);

        loadLogo(view);

        accountInput = view.findViewById(ResourceUtil.getResourceId(context, "id", "edt_mc_platform_register_account"));
        messageInput = view.findViewById(ResourceUtil.getResourceId(context, "id", "edt_mc_platform_register_msg"));

        RelativeLayout rlEyes = view.findViewById(ResourceUtil.getResourceId(context, "id", "rl_mch_register_phone_eye"));
        ImageView ivEye = view.findViewById(ResourceUtil.getResourceId(context, "id", "iv_mch_register_phone_eye"));

        RelativeLayout registerPwdLoginBtn = view.findViewById(ResourceUtil.getResourceId(context, "id", "btn_mc_platform_registertologin"));
        // Does nothing when no switch listener was given. Otherwise it takes the dialog off the
        // stack and dismisses it before handing over, so the next dialog opens with this one gone.
        registerPwdLoginBtn.setOnClickListener(new SafeClickListener(){

            @Override
            public void onSafeClick(View v) {
                if(switchListener != null){
                    DialogManager.getInstance(1).getDialogStack().remove(PlatformPhoneLoginDialog.this);
                    // dismissAllowingStateLoss also works after the activity has saved its state,
                    // where a plain dismiss would throw.
                    dismissAllowingStateLoss();
                    switchListener.onClick(v);
                }
            }
        });

        Button btnLogin = view.findViewById(ResourceUtil.getResourceId(context, "id", "btn_mc_platform_register"));
        btnLogin.setOnClickListener(new SafeClickListener(){
            @Override
            public void onSafeClick(View v) {
                // The login call waits for TaskDispatcher to report ready, so register may run
                // later than the tap.
                TaskDispatcher.getInstance().execute(new TaskDispatcher.ReadyCallback() {
                    @Override
                    public void onReady()
                    {
                        if(registerListener != null){
                            // Both the account and the code are trimmed, so spaces the user typed
                            // at either end are not sent.
                            registerListener.register(accountInput.getText().toString().trim(), messageInput.getText().toString().trim());
                        }
                    }
                });
            }
        });

        sendCodeView = view.findViewById(ResourceUtil.getResourceId(context, "id", "msg_mm"));
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled right away when a listener sends the code, so repeated taps do not send
                // again; resetSendButton or a countdown of "0" enables it again.
                if(registerListener != null){
                    sendCodeView.setEnabled(false);
                    Log.i("PlatformRegisterDialog", "onClick: \u53d1\u9001\u77ed\u4fe1");
                    registerListener.sendCode(accountInput.getText().toString().trim());
                }
            }
        });

        // With the dialog not cancelable, outside taps do nothing, and the back key reaches only
        // the key listener below.
        setCancelable(false);

        // 监听实体返回按钮事件
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Back mirrors the switch button: it removes the dialog from the stack, dismisses
                // it, and then tells the caller's key listener.
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    DialogManager.getInstance(1).getDialogStack().remove(PlatformPhoneLoginDialog.this);
                    dismissAllowingStateLoss();
                    if(keyListener != null){
                        keyListener.onKey(dialog, keyCode, event);
                    }
                    // Returning true stops the dialog's default back handling.
                    handled = true;
                }
                return handled;
            }
        });
        return view;
    }

    @Override
    public void onStart()
    {
        // The size is set on the window attributes before super.onStart(), which shows the dialog,
        // so it applies when the window is added.
        Window window = getDialog().getWindow();
        WindowManager windowManager = window.getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        Point p = new Point();
        display.getSize(p);
        //利用点来标识此时屏幕的高宽像素，获取当前context的屏幕大小
        if (p.x >= p.y)
        {
            //横向
            getDialog().getWindow().getAttributes().width = (int) (p.y * 0.85);
            getDialog().getWindow().getAttributes().height = (int) (p.y * 0.88);
        }
        else
        {
            //纵向
            getDialog().getWindow().getAttributes().width = (int) (p.x * 0.78);
            getDialog().getWindow().getAttributes().height = (int) (p.x * 0.766);
        }

        window.setGravity(Gravity.CENTER);
        super.onStart();
    }

    /**
     * Collects listeners and applies them to a new dialog in show. One builder can be reused, but
     * all of its dialogs share the same arguments Bundle.
     */
    public static class Builder {
        private View.OnFocusChangeListener focusListener;
        private View.OnClickListener clickListener;
        private DialogInterface.OnKeyListener keyListener;
        private View.OnClickListener switchListener;
        private LoginCallback registerListener;
        private Bundle arguments = new Bundle();

        private ViewActionListener actionListener;

        /**
         * The value from setClickListener becomes the dialog's switch listener, which the switch
         * button uses. The value from setSwitchListener goes to setCloseListener.
         */
        private PlatformPhoneLoginDialog createDialog(Context context) {
            PlatformPhoneLoginDialog dialog = new PlatformPhoneLoginDialog(context);
            dialog.setArguments(arguments);
            dialog.setKeyListener(keyListener);
            dialog.setRegisterListener(registerListener);
            dialog.setSwitchListener(clickListener);
            dialog.setActionListener(actionListener);
            dialog.setCloseListener(switchListener);
            dialog.setFocusListener(focusListener);

            return dialog;
        }

        public Builder() {
        }

        /**
         * 返回键监听
         *
         * @param v 监听事件
         * @return Builder
         */
        public Builder setKeyListener(DialogInterface.OnKeyListener v) {
            keyListener = v;
            return this;
        }

        /**
         * 设置跳转事件
         *
         * @param v 监听事件
         * @return Builder
         */
        public Builder setClickListener(View.OnClickListener v) {
            clickListener = v;
            return this;
        }

        public Builder setFocusListener(View.OnFocusChangeListener v) {
            focusListener = v;
            return this;
        }

        public Builder setRegisterListener(LoginCallback v) {
            registerListener = v;
            return this;
        }

        public Builder setActionListener(ViewActionListener v) {
            actionListener = v;
            return this;
        }

        /**
         * 显示弹窗
         *
         * @return PlatformPhoneLoginDialog
         */
        public PlatformPhoneLoginDialog show(Context context, FragmentManager fragmentManager) {
            // Returns null and shows nothing when fragmentManager is null, so callers must check
            // the result.
            PlatformPhoneLoginDialog dialog = null;

            if (fragmentManager == null) {
                Logger.error("PlatformRegisterDialog", "show error : fragment manager is null.");
            } else {
                dialog = createDialog(context);
                Logger.debug("PlatformRegisterDialog", "show SelectPTBTypeDialog.");
                // show commits the fragment transaction asynchronously, so onCreateView has not
                // run yet when the dialog is added to the stack.
                dialog.show(fragmentManager, "PlatformRegisterDialog");
                // 注册弹窗管理器
                DialogManager.getInstance(1).getDialogStack().add(dialog);
            }

            return dialog;
        }

        public Builder setSwitchListener(View.OnClickListener v) {
            switchListener = v;
            return this;
        }
    }
}
