/*
 * Walks a new user through a three-step phone registration on one screen: the phone number is
 * checked with AccountService, a verification code is requested and checked, then passwords and an
 * optional invitation code are submitted, after which the account is registered and logged in.
 * onCreate attaches each step's click listener. A successful server call changes which of the
 * three LinearLayout panels is visible and which step header image is highlighted. Background
 * calls report back through the shared msg field, which is empty on success and holds the server's
 * message on failure. A main-looper Handler drives the resend countdown on the get-code button.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisaren.util.NetworkUtil;

/**
 * 用户注册
 */
public class RegisterActivity extends HeaderActivity {
    /**
     * Cast of getApplication(); every background call in this screen reaches AccountService
     * through it.
     */
    private AndroidApplication app;
    private LinearLayout accountInfo ;
    private LinearLayout codeInfo ;
    private LinearLayout passwordInfo ;
    private EditText user;
    private EditText code;
    private Button userBtn;
    private Button codeBtn;
    private Button fulfill; 
    private TextView getCodeBtn;
    private TextView newPassword;
    private TextView newPasswordTwo;
    private TextView invitationCode;
    /**
     * Written in each task's doInBackgroundInternal and read in its onPostExecuteInternal. An
     * empty string means the last service call returned without ApiInvocationException; otherwise
     * it holds the message from that exception's invocation status.
     */
    private String msg;
    private TextView accountText;
    private TextView codeText;
    private TextView setPwdText;
    /**
     * Seconds left on the resend countdown. getCode resets it to 120 before each start, and
     * handleMessage counts it down to zero.
     */
    int count = 120;
    // 验证码重发倒计时，每秒更新一次按钮文字
    Handler handler = new Handler(Looper.getMainLooper()) {        
        public void handleMessage(Message msg) {
            // Only message code 0 is used. count is decremented before it is shown, so after a
            // reset to 120 the first, immediate tick shows 119. The 120th tick reaches 0, which
            // takes about 119 seconds because every tick after the first is delayed by 1000 ms.
            if(msg.what == 0){
                getCodeBtn.setText(String.format(getString(R.string.resend), --count)); 
                // At zero the button is re-enabled, its blue background restored and the resend
                // text replaced by the get-code label. Pending ticks are removed so the loop
                // stops.
                if(count == 0){
                    getCodeBtn.setEnabled(true);
                    getCodeBtn.setBackgroundResource(R.drawable.s_blue);
                    getCodeBtn.setText(RegisterActivity.this.getResources().getString(R.string.get_code));
                    removeMessages(0);
                }else{
                    // The handler re-posts itself one second later, and this self-rescheduling is
                    // the whole countdown loop. Without it the button would show one number and
                    // stay disabled.
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle(R.string.register);  
        
        // All views are looked up before the listeners are attached, because each listener reads
        // these fields when clicked.
        app = (AndroidApplication) getApplication();
        accountText = (TextView) findViewById(R.id.account_information);
        codeText = (TextView) findViewById(R.id.set_code);
        setPwdText = (TextView) findViewById(R.id.set_password);
        accountInfo = (LinearLayout) findViewById(R.id.personal_info);
        codeInfo = (LinearLayout) findViewById(R.id.input_code);
        passwordInfo = (LinearLayout) findViewById(R.id.set_pwd);
        user = (EditText) findViewById(R.id.user_info);
        userBtn = (Button) findViewById(R.id.next_1);
        
        code = (EditText) findViewById(R.id.code);
        getCodeBtn = (TextView)findViewById(R.id.get_code); 
        codeBtn = (Button) findViewById(R.id.next_2);
        
        newPassword = (TextView) findViewById(R.id.new_password);
        newPasswordTwo = (TextView) findViewById(R.id.new_pass_two);
        
        invitationCode = (TextView) findViewById(R.id.invitation_code);
        fulfill = (Button) findViewById(R.id.finish);

        onUserBtn();
        onGetCode();
        onCodeBtn();
        onFulfill();
       
    }
   
    // 检测用户
    public void onUserBtn( ) {
        userBtn.setOnClickListener(new OnClickListener() {
                       
            @Override
            public void onClick(final View v) {
                
               // Only this first step checks connectivity; it does so before any input validation.
               if(!NetworkUtil.isConnectingInternet(getApplicationContext())){
                    Toast.makeText(getApplicationContext(),  R.string.wrong_network,Toast.LENGTH_SHORT).show();
                } else { 
                    final String username = user.getText().toString();
                    if (TextUtils.isEmpty(username)) {
                        Toast.makeText(RegisterActivity.this, R.string.null_phone_num,
                                Toast.LENGTH_SHORT).show();
                    } else if (username.length()!= 11 || !TextUtils.isDigitsOnly(username)) {
                        Toast.makeText(RegisterActivity.this, R.string.wrong_phone_tip,
                                Toast.LENGTH_SHORT).show();
                    }else {
                        new ApiInvocationTask<String, Void>(RegisterActivity.this) {

                            @Override
                            protected Void doInBackgroundInternal(String... params) {

                                try {
                                    // Returning without ApiInvocationException counts as success,
                                    // so msg is cleared; on failure the catch stores the server
                                    // message instead.
                                    app.getService(AccountService.class).checkUserId(params[0]);
                                    msg = "";
                                } catch (ApiInvocationException e) {
                                    msg = e.getInvocationStatus().getMessage();
                                }

                                return null;     
                            }

                            @Override
                            protected void onPostExecuteInternal(Void result) {
                                super.onPostExecuteInternal(result);
                                // On success the screen moves to step two: header 2 switches to
                                // its red image, only the code panel is shown, and getCode is
                                // called immediately, so the first code is requested without
                                // pressing the button.
                                if(TextUtils.isEmpty(msg)){
                                        accountText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_1)); 
                                        codeText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_red_2));
                                        setPwdText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_3));
                                        accountInfo.setVisibility(View.INVISIBLE);
                                        passwordInfo.setVisibility(View.INVISIBLE);
                                        codeInfo.setVisibility(View.VISIBLE); 
                                        getCode();
                                } else {
                                    Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.execute(username);   
                    }
                }
               
            }
        });

    }

    //获取验证码
    public void onGetCode(){
        getCodeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getCode();
            }
            
        });
    }
    
    /**
     * Disables the button, resets count to 120 and posts the first tick at once, then requests a
     * code for the text currently in the phone field. Both the step-one success path and the
     * get-code button call it.
     */
    public void getCode(){
        getCodeBtn.setEnabled(false);
        count = 120;
        getCodeBtn.setBackgroundResource(R.color.code_bg); 
        handler.sendEmptyMessage(0);    
        String account = user.getText().toString();
        if(TextUtils.isEmpty(account)){
            Toast.makeText(RegisterActivity.this, R.string.null_phone_num,Toast.LENGTH_SHORT).show();
        }else{
            new ApiInvocationTask<String, Void>(RegisterActivity.this) {
                @Override
                protected Void doInBackgroundInternal(String... params) {

                  try {
                      // Requests a code for the account with type argument 0.
                      // RegisterAndBindActivity passes 2 for the same call.
                      app.getService(AccountService.class).issueAuthCode(params[0], 0);
                      msg = "";
                  } catch (ApiInvocationException e) {
                      msg = e.getInvocationStatus().getMessage();
                  }
                  return null;
                    
                }

                @Override
                protected void onPostExecuteInternal(Void data) {
                    super.onPostExecuteInternal(data);
                    
                    // An empty msg means the code was sent. In either case the countdown started
                    // in getCode keeps running.
                    if(TextUtils.isEmpty(msg)){
                        Toast.makeText(RegisterActivity.this, R.string.code_ok, Toast.LENGTH_SHORT).show();
                    } else{
                        Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    super.onPostExecuteInternal(data);
                }
            }.execute(account);
        }
    }

    // 检测验证码
    public void onCodeBtn( ) {
        codeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final String codestr = code.getText().toString();
                // Only emptiness is checked here; the code's format is left to the server.
                if(TextUtils.isEmpty(codestr)){
                     Toast.makeText(RegisterActivity.this, R.string.null_code, Toast.LENGTH_SHORT).show();
                } else{
                    // execute passes the phone text read at click time as params[0] and the
                    // entered code as params[1].
                    new ApiInvocationTask<String, Void>(RegisterActivity.this) {

                        @Override
                        protected void onPostExecuteInternal(Void result) {
                            // A verified code moves the screen to step three: header 3 switches to
                            // its red image and only the password panel is shown.
                            if(TextUtils.isEmpty(msg)){
                                accountText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_1)); 
                                codeText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_2));
                                setPwdText.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_img_red_3));
                                accountInfo.setVisibility(View.INVISIBLE);
                                codeInfo.setVisibility(View.INVISIBLE);
                                passwordInfo.setVisibility(View.VISIBLE); 
                            }else{
                                Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            super.onPostExecuteInternal(result);
                        }

                        @Override
                        protected Void doInBackgroundInternal(String... params) {
                        
                            try {
                                app.getService(AccountService.class).checkValidCode(params[0], params[1], 0);
                                msg = "";
                            } catch (ApiInvocationException e) {
                                msg = e.getInvocationStatus().getMessage();
                            }
                            return null;  
                        }
                    }
                    .disableLoadingView(false)
                    .execute(user.getText().toString(), codestr);
                }        
            }
        });

    }

    // 完成注册
    public void onFulfill( ) {
        fulfill.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Validation runs in this order: both password fields non-empty, equal, at least 6
                // characters, and the invitation code either empty or exactly 8 characters. For
                // example, "abc12" fails on length, and an empty invitation code passes.
                final String username = user.getText().toString();
                final String codestr = code.getText().toString();
                String passwordOne = newPassword.getText().toString();
                final String  passwordTwo = newPasswordTwo.getText().toString();
                final String inviteCode = invitationCode.getText().toString();
                if (TextUtils.isEmpty(passwordOne) || TextUtils.isEmpty(passwordTwo) ) {
                    Toast.makeText(RegisterActivity.this, R.string.null_password, Toast.LENGTH_SHORT).show();
                }else{
                    if(!passwordOne.equals(passwordTwo)){
                        Toast.makeText(RegisterActivity.this, R.string.disaccord_password, Toast.LENGTH_SHORT).show();
                    }else if(passwordOne.length() < 6){
                        Toast.makeText(RegisterActivity.this, R.string.wrong_password_tip, Toast.LENGTH_SHORT).show();
                    }else if(!TextUtils.isEmpty(inviteCode) && inviteCode.length() != 8){
                        Toast.makeText(RegisterActivity.this, "邀请码必须为8位字母或数字的组合", Toast.LENGTH_SHORT).show();
                    }else{
                        final String password = passwordOne ;
                        // The task's String result is null when register succeeds and the server
                        // message when it throws.
                        new ApiInvocationTask<String, String>(RegisterActivity.this) {

                            @Override
                            protected String doInBackgroundInternal(String... params) {
                                try {
                                    // params arrive in execute's order: username, password, code,
                                    // invitation code. The remaining four arguments are passed as
                                    // null.
                                    app.getService(AccountService.class)
                                            .register(params[0], params[1], params[2],
                                                     params[3],null,null,null,null);  
                                } catch (ApiInvocationException e) {
                                    msg = e.getInvocationStatus().getMessage();
                                    return msg;  
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecuteInternal(String data) {
                                // On success the screen logs in with the username and password
                                // captured at click time, using a second task.
                                if(data == null || data.equals("") ){
                                    Toast.makeText(RegisterActivity.this, R.string.register_ok, Toast.LENGTH_SHORT).show();
                                    // 注册成功，登录
                                    new ApiInvocationTask<String, Void>(RegisterActivity.this) {

                                        @Override
                                        protected Void doInBackgroundInternal(String... params) {
                                            app.getService(AccountService.class).login(params[0], params[1], null, null, null, null);
                                            return null;                
                                        }

                                        @Override
                                        protected void onPostExecuteInternal(Void result) {
                                            // FLAG_ACTIVITY_CLEAR_TOP means that if Main2Activity
                                            // is already in the task, the activities above it are
                                            // finished and it comes to the front.
                                            Intent intent = new Intent(RegisterActivity.this, Main2Activity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    }
                                    .disableLoadingView(false)
                                    .execute(username, password);
                                }else{
                                    // The server message is both logged and shown; data and msg
                                    // hold the same text here.
                                    Log.e("RegisterActivity", data);
                                    Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                                super.onPostExecuteInternal(data);
                            }
                          
                        }
                        .execute(username, passwordOne, codestr, inviteCode);  
                    
                    } 
                }
            }
        });      
    }  

    @Override
    protected void onDestroy() {
        // 离开页面时停止倒计时，不再更新已销毁页面的按钮
        handler.removeMessages(0);
        super.onDestroy();
    }
  
}
