/*
 * Runs the login screen of the ordering client: it fills the fields from the stored "login.cfg"
 * properties, posts the credentials on a worker thread and slices store, user and rule values out
 * of the page script that comes back. Results reach a main-thread Handler as string messages:
 * "success" saves part of the config, starts data refreshes and a polling timer that sends "login"
 * once Util's load flags are set. "login" writes the full config, opens the main view, starts and
 * binds NotiService, then schedules "resetLogin". onResume clears the shared static flags in Util
 * and asks for update info; a handler message starting with "{" is read as version JSON, which can
 * lead to an APK download, a package and signature check and the system installer.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.client.android.CaptureActivity;
import com.elrorel.weidian.entity.RuleEx;
import com.elrorel.weidian.service.NotiService;
import com.elrorel.weidian.update.VersionMsg;
import com.elrorel.weidian.util.Util;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity {
    /**
     * Name of the update file at the external storage root; the download task, the signature check
     * and update() all build the path from this one constant, so they always point at the same
     * file.
     */
    private static final String DOWNLOAD_NAME = "weidian.apk";

    /**
     * btnIp1 is revealed by the tvVersion tap counter; btnTestAc fills the demo account and logs
     * in.
     */
    private Button btn_modefull, btn_modelite, btn_login, btnIp1, btnIp2, btnTestAc;
    private EditText et_storecode, et_usercode, et_userpass;
    private CheckBox cbSavePassword;
    private TextView tvVersion, tvEmpty;
    private Handler handler = null;
    /**
     * True while a login request is in flight; the click handler returns early on it so a second
     * tap cannot start a second thread, and every error message and resetLogin set it back to
     * false.
     */
    private boolean loginFlag = false;//登录判断
    private AlertDialog updateDialog = null;//更新提示框
    private ProgressDialog progressDialog = null;//更新下载提示框

    /**
     * Credentials restored by resetLogin on the next launch; at login they are only replaced when
     * the store code is not 4000.
     */
    private String tempLoginStoreCode = "";
    private String tempLoginUserCode = "";
    private String tempLoginPassword = "";
    /**
     * Filled on the worker thread from the login page, then read on the main thread after the
     * handler message arrives and written into login.cfg.
     */
    private String tempStoreId = "";
    private String tempStoreCode = "";
    private String tempStoreRemark = "";
    private String tempTradeName = "";
    private String tempExRule = "";
    private String tempExSetting = "";
    private String tempExUser = "";
    /**
     * View and search settings loaded from login.cfg by resetLogin and written back at login;
     * mainview picks table, seq or scan, and tempStview "1" sends the user to statistics instead.
     */
    private String mainview = "table";
    private String searchType = "0";
    private String addrSearchType = "0";
    private String tempStUnreadTime = "0";
    private String tempStview = "0";
    private String tempStFilter = "all";
    /**
     * Session cookie taken from the login HttpClient's cookie store and saved as "jsessionid".
     */
    private String tempJSESSIONID = "";
    private String tempVersion = "";

    /**
     * Set only when the bound service connects; conn stays non-null from initPrintService until
     * onStart tears the binding down.
     */
    private NotiService notiService = null;
    private ServiceConnection conn = null;
    /**
     * Counts taps on the version label and is never reset, so btnIp1 shows from the 11th tap on.
     */
    private int versionClickTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //杀后台打开前台进入登录界面
        if (!this.isTaskRoot()) {
            Intent mainIntent = getIntent();
            if (mainIntent != null) {
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        // Util keeps the application context and this activity in static fields, overwritten each
        // time the activity is created.
        Util.con = this.getApplicationContext();
        Util.act = this;
        // Views must be found before listeners are attached and before resetLogin writes into the
        // fields, otherwise these calls hit null references.
        findEverything();
        initEvent();

        resetLogin();

        tvVersion = (TextView) findViewById(R.id.tv_version);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The label text is later saved as "version" in login.cfg, and tempVersion goes out as
            // "dcb <versionName>" on the login request; if the package lookup fails tempVersion
            // stays empty.
            tvVersion.setText("微点〕手机点餐专家 " + pi.versionName);
            tempVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void findEverything() {
        btn_modefull = (Button) findViewById(R.id.btn_modefull);
        btn_modelite = (Button) findViewById(R.id.btn_modelite);
        btn_login = (Button) findViewById(R.id.btn_login);
        et_storecode = (EditText) findViewById(R.id.et_storecode);
        et_usercode = (EditText) findViewById(R.id.et_usercode);
        et_userpass = (EditText) findViewById(R.id.et_userpass);
        btnIp1 = (Button) findViewById(R.id.btn_ip1);
        btnIp2 = (Button) findViewById(R.id.btn_ip2);
        cbSavePassword = (CheckBox) findViewById(R.id.cb_save_password);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        btnTestAc = (Button) findViewById(R.id.btn_test_account);
    }

    private void initEvent() {
        // The icon font is loaded once here and shared through Util.font.
        Util.font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        btn_modefull.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // The amount is a random value from 0 to 50 with two
                                                // decimals: for example 0.4567 * 5000 = 2283.5,
                                                // rounded to 2284, divided by 100 gives "22.84";
                                                // request code 4000 is matched in onActivityResult.
                                                Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
                                                intent.putExtra("total_amount", "" + Math.round(Math.random() * 5000) / 100F);
                                                startActivityForResult(intent, 4000);
                                            }
                                        }
        );

        btn_modelite.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                            }
                                        }
        );

        btn_login.setOnClickListener(new View.OnClickListener() {
                                         public void onClick(View v) {
                                             //如果登陆中return
                                             if (loginFlag)
                                                 return;
                                             // Set on the main thread before the worker starts, so
                                             // a fast second tap already sees it.
                                             loginFlag = true;
                                             btn_login.setText("正在登录...");

                                             final String storeCode = et_storecode.getText().toString();
                                             final String userCode = et_usercode.getText().toString();
                                             final String passWord = et_userpass.getText().toString();

                                             System.out.println(storeCode + " * " + userCode);

                                             // All network work runs off the main thread; the
                                             // worker never touches views and only reports back
                                             // through handler messages.
                                             new Thread(new Runnable() {
                                                 public void run() {
                                                     try {
                                                         // Asynchronous GET carrying the app version; its
                                                         // callbacks do nothing, so its outcome has no effect
                                                         // on the login decision below.
                                                         OkHttpUtils.get().url("http://" + Util.PROJECTPATH + "/page/login").addParams("version", "dcb " + tempVersion).build().execute(new StringCallback() {
                                                             @Override
                                                             public void onError(Call call, Exception e, int id) {
                                                             }

                                                             @Override
                                                             public void onResponse(String response, int id) {
                                                             }
                                                         });
                                                         //开始登录，取得JSESSIONID
                                                         List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                                                         // The server takes user and store in one field, e.g.
                                                         // user "07" with store "1234" gives "07#####1234".
                                                         nvps.add(new BasicNameValuePair("username", userCode + "#####" + storeCode));
                                                         nvps.add(new BasicNameValuePair("password", passWord));

                                                         // Apache DefaultHttpClient with 10 second connect
                                                         // and read timeouts; a timeout throws and ends as
                                                         // "error3".
                                                         HttpPost httppost = new HttpPost("http://" + Util.PROJECTPATH + "/page/login");
                                                         httppost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
                                                         HttpClient client = new DefaultHttpClient();
                                                         client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
                                                         client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
                                                         HttpResponse response = client.execute(httppost);
                                                         String result = EntityUtils.toString(response.getEntity());

                                                         if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                                                             Header header = response.getFirstHeader("location");//从头中获取location值
                                                             System.out.println("header location : " + header.getValue());
                                                             HttpPost httppost2 = new HttpPost("http://" + Util.PROJECTPATH + header.getValue());

                                                             httppost2.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
                                                             HttpResponse response2 = client.execute(httppost2);
                                                             result = EntityUtils.toString(response2.getEntity());
                                                         }
                                                         //取session
                                                         List<Cookie> cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();
                                                         for (Cookie cookie : cookies) {
                                                             if (cookie.getName().equals("JSESSIONID")) {
                                                                 tempJSESSIONID = cookie.getValue();
                                                                 break;
                                                             }
                                                         }
                                                         Message msg = handler.obtainMessage();
                                                         // Login counts as successful only when the page
                                                         // script contains "var user " somewhere after its
                                                         // first character.
                                                         if (result.indexOf("var user ") > 0) {
                                                             //从页面脚本中截取字段值
                                                             int pos = result.indexOf("\"tradeName\"") + 11;
                                                             String tempstr = result.substring(pos + 2, result.indexOf("\"", result.indexOf("\"", pos) + 1));
                                                             tempTradeName = tempstr;

                                                             // The search starts at "var store" so the store's
                                                             // seqId is taken rather than an earlier one; 7 is
                                                             // the length of the quoted key, and the value is
                                                             // read the same way as tradeName.
                                                             pos = result.indexOf("\"seqId\"", result.indexOf("var store")) + 7;
                                                             tempstr = result.substring(pos + 2, result.indexOf("\"", result.indexOf("\"", pos) + 1));//商店编号
                                                             tempStoreId = tempstr;

                                                             // Same slicing with 8, the length of the quoted
                                                             // "remark" key, again searched from "var store".
                                                             pos = result.indexOf("\"remark\"", result.indexOf("var store")) + 8;
                                                             tempstr = result.substring(pos + 2, result.indexOf("\"", result.indexOf("\"", pos) + 1));
                                                             System.out.println("storeRemark=" + tempstr);
                                                             tempStoreRemark = tempstr;


                                                             // Set before the rule parsing below; if that parsing
                                                             // throws, this message is never sent and the catch
                                                             // sends a new "error3" message instead.
                                                             msg.obj = "success";

                                                             //取出扩展信息
                                                             pos = result.indexOf("var rule");
                                                             // The JSON starts at a fixed offset of 23 characters
                                                             // past "var rule" and ends before the next "');", so
                                                             // the slice depends on that exact script formatting.
                                                             String exJson = result.substring(pos + 23, result.indexOf("');", pos));
                                                             // Jackson parses the JSON only to read
                                                             // getDateChangeTime; the raw JSON text is what is
                                                             // kept in tempExRule.
                                                             RuleEx rule = new ObjectMapper().readValue(exJson, RuleEx.class);
                                                             tempExRule = exJson;
                                                             exJson = rule.getDateChangeTime();
                                                             // Each '#' becomes a double quote, e.g. {#a#:1}
                                                             // turns into {"a":1}, and that result is stored as
                                                             // the setting.
                                                             exJson = exJson.replace("#", "\"");
                                                             tempExSetting = exJson;
                                                             pos = result.indexOf("var user ");
                                                             // User JSON is sliced with the same 23-character
                                                             // offset, ending at the next "')".
                                                             exJson = result.substring(pos + 23, result.indexOf("')", pos));
                                                             tempExUser = exJson;
                                                         } else {
                                                             msg.obj = "error";
                                                         }
                                                         handler.sendMessage(msg);
                                                     } catch (Exception e) {
                                                         Message msg = handler.obtainMessage();
                                                         msg.obj = "error3";
                                                         handler.sendMessage(msg);
                                                         e.printStackTrace();
                                                     }
                                                 }
                                             }
                                             ).start();
                                         }
                                     }
        );

        // Created on the main thread in onCreate, so it runs on the main looper; the timer and
        // worker threads post to it to reach the UI. Each branch tests one distinct string, so a
        // message matches at most one of them.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.obj.toString().equals("error") || msg.obj.toString().equals("error")) {
                    // Each error branch clears the in-flight flag and restores the button text so
                    // the user can try again.
                    loginFlag = false;
                    btn_login.setText("登  录");
                    Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                }
                if (msg.obj.toString().equals("error2")) {
                    loginFlag = false;
                    btn_login.setText("登  录");
                    Toast.makeText(MainActivity.this, "微店版不支持蓝牙打印", Toast.LENGTH_LONG).show();
                }
                if (msg.obj.toString().equals("error3")) {
                    loginFlag = false;
                    btn_login.setText("登  录");
                    Toast.makeText(MainActivity.this, "请检查网络连接", Toast.LENGTH_LONG).show();
                }
                if (msg.obj.toString().equals("refreshCache")) {
                    // Daemon timer polling every 500 ms after a 100 ms delay; it keeps running
                    // until both order flags are set and then sends "login".
                    final Timer timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                                       public void run() {
                                           // Runs on the timer thread; sendMessage moves the
                                           // follow-up back to the main thread.
                                           System.out.println("success timer1 " + Util.orderListFlag + " & " + Util.orderItemListFlag + " o:" + Util.orderList.size() + " oi:" + Util.orderItemList.size());
                                           if (Util.orderListFlag && Util.orderItemListFlag) {
                                               timer.cancel();
                                               Message msg = new Message();
                                               msg.obj = "login";
                                               handler.sendMessage(msg);
                                           }
                                       }
                                   }, 100, 500
                    );
                }
                if (msg.obj.toString().equals("resetLogin")) {
                    resetLogin();
                }
                if (msg.obj.toString().equals("login")) {
                    // Refreshes the remaining lookup lists before their contents are serialized
                    // into the config below.
                    Util.getDataUtil().updateGuestList(getApplicationContext());
                    Util.getDataUtil().singleRefreshCategoryList();
                    Util.getDataUtil().singleRefreshItemList();
                    Util.getDataUtil().singleRefreshTagList();
                    Util.getDataUtil().singleRefreshUnitList();
                    Util.getDataUtil().singleRefreshUserList();

                    Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_SHORT).show();

                    // The old data file is removed only after a successful login.
                    Util.delDataFile();//登陆成功后删除旧数据文件

                    tempStoreCode = et_storecode.getText().toString();//记住url调的门店代码
                    // For store code 4000 the tempLogin* fields keep what resetLogin loaded, so
                    // the saved login credentials stay as they were; for any other code they take
                    // the current field values.
                    if (et_storecode.getText().toString().equals("4000")) {
                        //按钮登录不自动转化
                    } else {
                        tempLoginStoreCode = et_storecode.getText().toString();
                        tempLoginUserCode = et_usercode.getText().toString();
                        tempLoginPassword = et_userpass.getText().toString();
                    }

                    // A fresh Properties object holds every key handed to Util.setConfig;
                    // "storeCode" is put twice, and both values come from the same field text.
                    Properties newp = new Properties();
                    newp.put("projectPath", Util.PROJECTPATH);
                    newp.put("storeCode", et_storecode.getText().toString());
                    newp.put("userCode", et_usercode.getText().toString());
                    // The password is stored only when the checkbox is checked; otherwise an empty
                    // string is stored, and resetLogin reads that as an unchecked box.
                    if (cbSavePassword.isChecked()) {
                        newp.put("passWord", et_userpass.getText().toString());
                    } else {
                        newp.put("passWord", "");
                    }
                    newp.put("loginStoreCode", tempLoginStoreCode);
                    newp.put("loginUserCode", tempLoginUserCode);
                    newp.put("loginPassword", tempLoginPassword);
                    newp.put("storeId", tempStoreId);
                    newp.put("storeCode", tempStoreCode);
                    newp.put("storeRemark", tempStoreRemark);
                    newp.put("tradeName", tempTradeName);
                    newp.put("exRule", tempExRule);
                    newp.put("exSetting", tempExSetting);
                    newp.put("exUser", tempExUser);
                    newp.put("version", tvVersion.getText().toString());
                    newp.put("mainview", mainview);
                    newp.put("searchType", searchType);
                    newp.put("addrSearchType", addrSearchType);
                    newp.put("stUnreadTime", tempStUnreadTime);
                    newp.put("stview", tempStview);
                    newp.put("stfilter", tempStFilter);
                    newp.put("jsessionid", tempJSESSIONID);

                    // Lists are stored as Jackson JSON strings; a serialization failure is
                    // swallowed, those keys are left out and the rest of the config is still
                    // saved.
                    try {
                        newp.put("itemList", Util.om.writeValueAsString(Util.itemList));
                        newp.put("tagList", Util.om.writeValueAsString(Util.tagList));
                        newp.put("categoryList", Util.om.writeValueAsString(Util.categoryList));
                        newp.put("tableList", Util.om.writeValueAsString(Util.tableList));
                        newp.put("unitList", Util.om.writeValueAsString(Util.unitList));
                        newp.put("userList", Util.om.writeValueAsString(Util.userList));
                    } catch (Exception e) {
                    }

                    Util.setConfig(MainActivity.this, "login.cfg", newp);
                    Util.sendLoginLog();

                    //登陆后跳转
                    Intent intent = new Intent();
                    // stview "1" wins over mainview; otherwise only "table", "seq" and "scan"
                    // select a class, and scan passes an empty table name.
                    if (tempStview.equals("1")) {
                        intent.setClass(MainActivity.this, StatisticsActivity.class);
                    } else {
                        if (mainview.equals("table")) intent.setClass(MainActivity.this, TableViewActivity.class);
                        if (mainview.equals("seq")) intent.setClass(MainActivity.this, SeqViewActivity.class);
                        if (mainview.equals("scan")) {
                            intent.setClass(MainActivity.this, SetTotalAmountActivity.class);
                            intent.putExtra("tablename", "");
                        }
                    }
                    startActivity(intent);
                    //开启自定义的后台service
                    startNotiService();

                    //bind系统后台
                    initPrintService();

                    // Util's own poll timer, stopped again in onResume.
                    Util.startLunxunTimer();

                    //1秒后重置登录界面
                    new Timer().schedule(new TimerTask() {
                                             public void run() {
                                                 Message msg = new Message();
                                                 msg.obj = "resetLogin";
                                                 handler.sendMessage(msg);
                                             }
                                         }, 1000
                    );
                }
                // First step after a successful login: clears the stored store data, saves the
                // scraped values, starts the table, user and order refreshes and waits for them.
                if (msg.obj.toString().equals("success")) {
                    //清空临时数据
                    Util.cleanStoreMsg();

                    // Remembered here so the "login" step can save it; the "login" branch sets it
                    // again from the same field.
                    tempStoreCode = et_storecode.getText().toString();//记住url调的门店代码
                    Properties newp = new Properties();
                    newp.put("storeCode", et_storecode.getText().toString());
                    newp.put("userCode", et_usercode.getText().toString());
                    if (cbSavePassword.isChecked()) {
                        newp.put("passWord", et_userpass.getText().toString());
                    } else {
                        newp.put("passWord", "");
                    }
                    newp.put("storeId", tempStoreId);
                    newp.put("storeCode", tempStoreCode);
                    newp.put("storeRemark", tempStoreRemark);
                    newp.put("tradeName", tempTradeName);
                    newp.put("exRule", tempExRule);
                    newp.put("exSetting", tempExSetting);
                    newp.put("exUser", tempExUser);
                    newp.put("version", tvVersion.getText().toString());
                    newp.put("mainview", mainview);
                    Util.setConfig(MainActivity.this, "login.cfg", newp);

                    Util.getDataUtil().singleRefreshTableList();
                    Util.getDataUtil().singleRefreshUserList();
                    // The order refresh is handed the handler itself.
                    Util.getDataUtil().refreshOandOIv2(handler);

                    final Timer timer = new Timer(true);
                    // Same polling as above but waits for the order, table and user flags;
                    // onResume clears these flags so stale values from an earlier session cannot
                    // end the wait early.
                    timer.schedule(new TimerTask() {
                                       public void run() {
                                           System.out.println("success timer2 " + Util.orderListFlag + " & " + Util.tableListFlag + " & " + Util.userListFlag + " o:" + Util.orderList.size());
                                           if (Util.orderListFlag && Util.tableListFlag && Util.userListFlag) {
                                               timer.cancel();
                                               Message msg = new Message();
                                               msg.obj = "login";
                                               handler.sendMessage(msg);
                                           }
                                       }
                                   }, 100, 500
                    );
                }
                // Update info arrives as a JSON string; the code is parsed as an Integer and
                // compared with the installed versionCode, e.g. installed 12 and code "13" opens
                // the dialog. A non-numeric code throws and is only printed.
                if (msg.obj.toString().startsWith("{")) {
                    try {
                        VersionMsg version = Util.om.readValue(msg.obj.toString(), VersionMsg.class);
                        if (version != null) {
                            if (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode < Integer.valueOf(version.getCode())) {
                                showUpdateDialog(version);//弹出是否更新对话框
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        btnIp1.setOnClickListener(new View.OnClickListener() {
                                      public void onClick(View v) {
                                          // Switches every later request to the alternate base
                                          // path held in Util.
                                          Util.PROJECTPATH = Util.PROJECTPATHINSIDE;
                                      }
                                  }
        );
        btnIp2.setOnClickListener(new View.OnClickListener() {
                                      public void onClick(View v) {
                                          // Every URL built afterwards in this class and in Util
                                          // reads PROJECTPATH, so this changes the server for all
                                          // later requests.
                                          Util.PROJECTPATH = "www.ordering.example/app";
                                      }
                                  }
        );

        // setFlags replaces the whole paint flag set with only the underline flag.
        tvEmpty.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvEmpty.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {
                                           // The label doubles as the state: one tap clears the
                                           // three fields, the next fills the demo account, and
                                           // the text flips each time.
                                           if (tvEmpty.getText().toString().equals("清空")) {
                                               et_storecode.setText("");
                                               et_usercode.setText("");
                                               et_userpass.setText("");
                                               tvEmpty.setText("体验一下");
                                           } else {
                                               et_storecode.setText("4000");
                                               et_usercode.setText("00");
                                               et_userpass.setText("298732");
                                               tvEmpty.setText("清空");
                                           }
                                       }
                                   }
        );

        btnTestAc.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             et_storecode.setText("4000");
                                             et_usercode.setText("00");
                                             et_userpass.setText("298732");
                                             // performClick runs the login listener at once, so
                                             // the same in-flight guard applies.
                                             btn_login.performClick();
                                         }
                                     }
        );

        tvVersion.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             versionClickTimes++;
                                             // More than 10 means the 11th tap and every tap after
                                             // it.
                                             if (versionClickTimes > 10) {
                                                 btnIp1.setVisibility(View.VISIBLE);
                                             }
                                         }
                                     }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The post-login poll timer is stopped while the login screen is showing.
        Util.stopLunxunTimer();
        Util.checkCrashFile();
        // The handler receives the update reply, which the "{" branch parses.
        Util.getAppUpdateInfo(handler);

        // The fields are reloaded from login.cfg each time the screen comes back.
        resetLogin();

        // All load flags go back to false so the polling timers only fire after fresh data
        // arrives.
        Util.tableListFlag = false;
        Util.categoryListFlag = false;
        Util.tagListFlag = false;
        Util.unitListFlag = false;
        Util.itemListFlag = false;
        Util.userListFlag = false;

        Util.orderListFlag = false;
        Util.orderItemListFlag = false;
        Util.checkOldOrderFlag = false;
    }

    @Override
    public void onBackPressed() {//点返回按钮效果为按home键
        // The task moves to the background instead of finishing, so this activity and its state
        // survive.
        moveTaskToBack(true);
    }

    /**
     * Not cancelable and with only a positive button, so the dialog can only be closed by starting
     * the update.
     */
    private void showUpdateDialog(VersionMsg version) {//版本更新提示框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本更新");
        builder.setMessage(version.getMsg());
        builder.setCancelable(false);
        builder.setPositiveButton("立即更新",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (updateDialog != null) updateDialog.dismiss();
                        // Must exist before execute(), since onPreExecute shows this field on the
                        // main thread.
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setTitle("正在下载...");
                        progressDialog.setIndeterminate(true);//不精确显示进度
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        final DownloadTask dt = new DownloadTask(MainActivity.this);
                        dt.execute(version.getUrl());
                        // The cancel listener stops the download task.
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dt.cancel(true);
                            }
                        });
                    }
                }
        );
        // Kept so the positive button can dismiss it explicitly.
        updateDialog = builder.show();
    }

    /**
     * Downloads the APK to external storage; doInBackground returns null on success or on
     * cancellation and an error text otherwise, which onPostExecute shows or turns into an
     * install.
     */
    class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // 检测回应是否处理成功
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

                // Returns -1 when the server sends no length; progress is then never published and
                // the bar stays indeterminate.
                int fileLength = connection.getContentLength();
                // 下载文件
                //判断sd卡是否存在  
                File file = null;
                // The file sits at the storage root; the directory is created only when neither
                // the file nor its parent exists, and an unmounted card returns an error text.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    //设置文件保存路径  
                    File path = Environment.getExternalStorageDirectory();
                    file = new File(path, DOWNLOAD_NAME);
                    if (!file.exists() && !file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                } else {
                    return "sd卡未挂载";
                }

                input = connection.getInputStream();
                output = new FileOutputStream(file);

                // 4 KB reads; the percentage is computed in long so total * 100 cannot overflow,
                // e.g. 1048576 of 4194304 bytes gives 25.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // 取消下载
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // 发布进度
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                System.out.println(e.toString());
                Util.sendLogToServer(e.toString());
                return e.toString();
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }

                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground starts.
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed for every result; a null result means the file finished downloading and is
            // installed.
            progressDialog.dismiss();
            if (result != null) {
                Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
                return;
            }
            update();
        }
    }

    //安装下载好的更新包
    private void update() {
        // The archive must pass the package and signature check before any installer intent is
        // sent.
        if (!isSignedAsThisApp(new File(Environment.getExternalStorageDirectory(), DOWNLOAD_NAME))) {
            Toast.makeText(MainActivity.this, "更新包校验失败", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Reports the device SDK level to the server.
        Util.sendLogToServer("app update version : " + android.os.Build.VERSION.SDK_INT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.elrorel.weidian.fileProvider", new File(Environment.getExternalStorageDirectory(), DOWNLOAD_NAME));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), DOWNLOAD_NAME)), "application/vnd.android.package-archive");
        }
        // NEW_TASK is set on the intent before the installer starts.
        startActivity(intent);
    }

    //检查更新包与当前应用的包名和签名是否一致
    private boolean isSignedAsThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the archive's manifest and signatures; a null result means the file is not a
            // parsable APK.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares signatures element by element and in order, so the archive
            // must carry the same signatures as the installed package; any exception counts as a
            // mismatch.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    //重置login界面
    private void resetLogin() {
        // Called from onCreate, onResume and one second after login; it clears the in-flight state
        // before refilling the fields.
        loginFlag = false;
        btn_login.setText("登  录");
        //取得配置信息以填写默认值
        Properties config = Util.getConfig(this, "login.cfg");
        if (config.get("storeCode") != null && config.get("userCode") != null) {
            et_storecode.setText(config.get("storeCode").toString());
            et_usercode.setText(config.get("userCode").toString());
            // The checkbox follows the stored password: a non-empty password checks it, an empty
            // or missing one clears both field and box.
            if (config.get("passWord") != null && !config.get("passWord").equals("")) {
                et_userpass.setText(config.get("passWord").toString());
                cbSavePassword.setChecked(true);
            } else {
                et_userpass.setText("");
                cbSavePassword.setChecked(false);
            }

            //登录后转入页面url案例
            if (config.get("loginStoreCode") != null && !config.get("loginStoreCode").equals("") && config.get("loginUserCode") != null) {
                et_storecode.setText(config.get("loginStoreCode").toString());
                et_usercode.setText(config.get("loginUserCode").toString());
                if (config.get("loginPassword") != null && !config.get("loginPassword").equals("")) {
                    et_userpass.setText(config.get("loginPassword").toString());
                    cbSavePassword.setChecked(true);
                } else {
                    et_userpass.setText("");
                    cbSavePassword.setChecked(false);
                }
            }
            // Taken from the fields after both overrides, so the next login without a code change
            // saves the same values back.
            tempLoginStoreCode = et_storecode.getText().toString();
            tempLoginUserCode = et_usercode.getText().toString();
            tempLoginPassword = et_userpass.getText().toString();

            // Each setting is replaced only when its key exists, otherwise the field default or
            // the last loaded value stays.
            if (config.get("mainview") != null) mainview = config.get("mainview").toString();
            if (config.get("searchType") != null) searchType = config.get("searchType").toString();
            if (config.get("addrSearchType") != null)
                addrSearchType = config.get("addrSearchType").toString();
            if (config.get("stUnreadTime") != null)
                tempStUnreadTime = config.get("stUnreadTime").toString();
            if (config.get("stview") != null) tempStview = config.get("stview").toString();
            if (config.get("stfilter") != null) tempStFilter = config.get("stfilter").toString();
        }

        // With no stored store code the demo account is filled in.
        if (et_storecode.getText().toString().equals("")) {
            et_storecode.setText("4000");
            et_usercode.setText("00");
            et_userpass.setText("298732");
        }

    }

    //扫描回调接口
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4000 is the request code used by btn_modefull, and 4001 is the success result; the
        // "qrmsg" extra from the scan is shown as a toast.
        if (requestCode == 4000) {//CaptureActivity
            if (resultCode == 4001) {// scan success
                Toast.makeText(MainActivity.this, data.getExtras().getString("qrmsg"), Toast.LENGTH_LONG).show();
            }
        }
    }

    //自定义的后台服务开启
    private void startNotiService() {
        // Started as a plain service so it runs independently of the binding made right after.
        Intent intent = new Intent(this, NotiService.class);
        startService(intent);
    }

    //自定义的后台服务关闭
    private void stopNotiService() {
        // Called from onStart after unbinding.
        Intent intent = new Intent(this, NotiService.class);
        stopService(intent);
    }

    //绑定后台服务并开启轮询
    private void initPrintService() {
        // onServiceConnected casts the binder to NotiService.NSBinder and starts the service's
        // poll timer; a disconnect is ignored.
        conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                notiService = ((NotiService.NSBinder) service).getNotiService();
                notiService.startLunxunTimer();
            }
        };
        Intent intent = new Intent(this, NotiService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; the connection is
        // kept in conn for unbinding.
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        // Runs when the login screen becomes visible again after a login; stopping the timer,
        // unbinding and stopping the service, then clearing conn, means the next login starts them
        // afresh. notiService must already be set here.
        super.onStart();
        if (conn != null) {
            notiService.stopLunxunTimer();
            unbindService(conn);
            stopNotiService();
            conn = null;
        }
    }
}
