/*
 * Runs one chat for a seat name, between a customer and an agent. onCreate reads WEB_CALL_PARAMS
 * and Const.ISSERVICE: an agent takes its identity from the CRM login and the customer's JID from
 * the intent, while a customer takes its IM user id and calls applyService to get an agent. The
 * list is a ChatAdapter that pages history in through loadHistory and appends live messages after
 * it. Incoming messages arrive only between onResume and onPause, from LongConnectionService for
 * an agent or SEIMSdk for a customer. send posts text or voice, and transfer and add open
 * ChangeServiceActivity and update the header from its result.
 */
package com.prisavel.app.car.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.HistoryPagedAdapter;
import com.prisavel.app.car.api.ObjectMapperHelper;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CustomerChatAboutService;
import com.prisavel.app.car.service.HistoryMessageService;
import com.prisavel.app.car.service.LongConnectionService;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.CheckLoginView;
import com.prisavel.app.car.view.CountRecorderDialogBuilder;
import com.prisavel.app.car.xmpp.NotificationUtil;
import com.solveren.im.SEIMSdk;
import com.solveren.im.entry.SEIMMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Customer-service chat. A customer (WEB_CALL_PARAMS [enterpriseCode, seatName, ...]) gets a seat
 * with an agent and talks through the IM SDK, text or held-down voice; an agent (Const.ISSERVICE
 * and the customer's JID) talks through the CRM and can transfer the customer or add an agent.
 */
public class ServiceChatActivity extends HeaderActivity
        implements View.OnClickListener, View.OnTouchListener, SEIMSdk.OnMessageListener {

    public static final String WEB_CALL_PARAMS = "WEB_CALL_PARAMS";
    private static final int REQUEST_TRANSFER = 1;
    private static final int REQUEST_ADD = 2;
    /**
     * Upper bound for one voice message, in seconds; countDown stops the recording when it runs
     * out.
     */
    private static final int RECORD_SECONDS = 60;

    private boolean isService;
    private String enterpriseCode;
    private String seatName;
    private String userJid;
    /** The other party: the agent for a customer, the customer for an agent. */
    private String partner;
    private ServiceCrm agent;
    /**
     * Agents in the conversation, starting with the logged-in agent. The list is passed to
     * ChangeServiceActivity and grows with each add result.
     */
    private final ArrayList<Parcelable> members = new ArrayList<Parcelable>();
    private ChatAdapter adapter;
    private TextView tvService;
    private EditText etMessage;
    private MediaRecorder recorder;
    private File voiceFile;
    private CountRecorderDialogBuilder recorderDialog;
    /**
     * Seconds still allowed for the current recording, reset to RECORD_SECONDS on each start.
     */
    private int secondsLeft;
    private final Handler handler = new Handler();
    /**
     * Runs once a second on the handler. Starting from 60, the dialog shows 59, 58 and so on down
     * to 1, and the run that reaches 0 stops and sends the recording instead of reposting.
     */
    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft <= 0) {
                stopRecording();
            } else {
                recorderDialog.setTvContentText(String.valueOf(secondsLeft));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Opens the chat only after CheckLoginView reports a login, as a customer with the app's fixed
     * enterprise code and seat name. Failure and back do nothing.
     */
    public static void startActivityAfterCheckLogin(final Activity activity) {
        CheckLoginView.checkLogin(activity, new CheckLoginView.OnLoginListener() {
            @Override
            public void loginSuccess() {
                ArrayList<String> params = new ArrayList<String>();
                params.add(Const.ENTERPRISE_CODE);
                params.add(Const.SEAT_NAME);
                activity.startActivity(new Intent(activity, ServiceChatActivity.class).putExtra(WEB_CALL_PARAMS, params));
            }

            @Override
            public void loginFail(String err_msg) {
            }

            @Override
            public void onBack() {
            }
        });
    }

    /**
     * The message's extra text (seatName, enterpriseCode, toService), or a missing node.
     */
    static JsonNode extra(SEIMMessage m) {
        // Parses m.text. Any IOException, such as from text that is not JSON, gives MissingNode,
        // whose path calls return missing nodes instead of throwing.
        try {
            return ObjectMapperHelper.getObjectMapper().readTree(m.text);
        } catch (IOException e) {
            return MissingNode.getInstance();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_chat);
        setTitle(R.string.title_service_chat);
        // Precondition: the extra is present with at least two entries, the enterprise code at
        // index 0 and the seat name at index 1.
        ArrayList<String> params = getIntent().getStringArrayListExtra(WEB_CALL_PARAMS);
        enterpriseCode = params.get(0);
        seatName = params.get(1);
        isService = getIntent().getBooleanExtra(Const.ISSERVICE, false);
        tvService = (TextView) findViewById(R.id.tv_service);
        etMessage = (EditText) findViewById(R.id.et_message);
        findViewById(R.id.btn_send).setOnClickListener(this);
        AndroidApplication app = AndroidApplication.getApplication();
        if (isService) {
            // The agent is whatever getLoginService returns, and its admin id is used later for
            // history, sending and transfers.
            agent = app.getService(ServiceLoginCRMService.class).getLoginService();
            userJid = getIntent().getStringExtra(ChangeServiceActivity.PARAM_USER_JID);
            // An agent knows the partner at once, so sending works immediately. A customer's
            // partner stays null until applyService succeeds.
            partner = userJid;
            members.add(agent);
            tvService.setText(getString(R.string.chat_with_customer, userJid, seatName));
            // Voice is only for customers; agents get transfer and add instead, both handled in
            // onClick.
            findViewById(R.id.btn_voice).setVisibility(View.GONE);
            findViewById(R.id.btn_transfer).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_transfer).setOnClickListener(this);
            findViewById(R.id.btn_add).setOnClickListener(this);
        } else {
            userJid = app.getService(AccountService.class).getUcUserIdOfCurrentUser();
            tvService.setText(R.string.chat_no_service);
            findViewById(R.id.btn_voice).setOnTouchListener(this);
            // The result comes back in a later UI callback, after onCreate has built the adapter.
            applyService();
        }
        adapter = new ChatAdapter();
        adapter.setOnPageMissListener(new HistoryPagedAdapter.OnPageMissListener() {
            @Override
            public void onPageMiss(int page, int pageSize) {
                loadHistory(page, pageSize);
            }
        });
        ListView list = (ListView) findViewById(R.id.list_chat);
        list.setAdapter(adapter);
        // The scroll helper drives the adapter's page misses, which call loadHistory.
        list.setOnScrollListener(new HistoryPagedAdapter.ListViewOnScrollListenerHelper(adapter));
    }

    private void applyService() {
        new ApiInvocationTask<Void, ServiceCrm>(this) {
            @Override
            protected ServiceCrm doInBackgroundInternal(Void... params) {
                return AndroidApplication.getApplication().getService(CustomerChatAboutService.class)
                        .applyService(userJid, enterpriseCode, seatName);
            }

            @Override
            protected void onPostExecuteInternal(ServiceCrm result) {
                super.onPostExecuteInternal(result);
                // The agent's admin id becomes the partner; it is used as cmUserJid when sending
                // and as part of the notification key.
                partner = String.valueOf(result.getAdminid());
                tvService.setText(getString(R.string.chat_served_by, result.getName()));
                // Now that partner is known, its notifications are cleared at once instead of at
                // the next resume.
                enterConversation();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(ServiceChatActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }

    private void loadHistory(final int page, final int pageSize) {
        new ApiInvocationTask<Void, List<SEIMMessage>>(this) {
            @Override
            protected List<SEIMMessage> doInBackgroundInternal(Void... params) {
                // The agent's admin id is passed only in agent mode; a customer passes null.
                return AndroidApplication.getApplication().getService(HistoryMessageService.class).getHistoryMessage(
                        userJid, seatName, isService ? String.valueOf(agent.getAdminid()) : null, page, pageSize);
            }

            @Override
            protected void onPostExecuteInternal(List<SEIMMessage> result) {
                super.onPostExecuteInternal(result);
                adapter.feedPage(result);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // On failure the adapter is told there are no more pages, so scrolling stops
                // asking for history.
                adapter.notifyNoMorePages();
            }
        }.disableLoadingView(false).execute();
    }

    /**
     * The open conversation is neither notified nor counted as unread.
     */
    private void enterConversation() {
        if (partner != null) {
            // The key is the partner followed by the seat name, so partner "42" and seat "sales"
            // give "42sales". The same key is used for all three calls.
            String key = partner + seatName;
            NotificationUtil.stopNotificationByKey(key);
            NotificationUtil.clearMsgCountByKey(key);
            NotificationUtil.removeNotificationByKey(key, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again on every resume because notifications for this conversation may have been
        // raised while it was paused.
        enterConversation();
        if (isService) {
            LongConnectionService.setOnMessageListener(this);
        } else {
            SEIMSdk.addMessageListener(this);
        }
    }

    @Override
    protected void onPause() {
        // Notifications are switched back on once the chat leaves the front; this call takes no
        // key.
        NotificationUtil.startNotificationByKey();
        if (isService) {
            // The agent's listener is cleared by setting null, while on the SDK side this listener
            // is removed.
            LongConnectionService.setOnMessageListener(null);
        } else {
            SEIMSdk.removeMessageListener(this);
        }
        super.onPause();
    }

    @Override
    public void onMessages(List<SEIMMessage> messages) {
        for (final SEIMMessage m : messages) {
            // A message belongs here when the seatName in its extra matches. An agent also
            // requires the customer's JID, while a customer accepts any message for the seat.
            if (seatName.equals(extra(m).path("seatName").asText()) && (!isService || userJid.equals(m.cmUserJid))) {
                // onMessages may arrive off the UI thread, so each add is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.add(m);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send) {
            String text = etMessage.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                // Type 1 is text; the voice path sends type 3.
                send(1, text);
            }
        } else {
            // Only send, transfer and add have this listener, so any other id here is transfer or
            // add. btn_add sets PARAM_ADD and REQUEST_ADD, and anything else is a transfer.
            Intent intent = new Intent(this, ChangeServiceActivity.class)
                    .putExtra(ChangeServiceActivity.PARAM_ADMIN_ID, String.valueOf(agent.getAdminid()))
                    .putExtra(ChangeServiceActivity.PARAM_ENTERPRISE_CODE, agent.getEnterpriseCode())
                    .putExtra(ChangeServiceActivity.PARAM_USER_JID, userJid)
                    .putExtra(ChangeServiceActivity.PARAM_ADD, v.getId() == R.id.btn_add)
                    .putParcelableArrayListExtra(ChangeServiceActivity.PARAM__MEMBER_ALL, members);
            startActivityForResult(intent, v.getId() == R.id.btn_add ? REQUEST_ADD : REQUEST_TRANSFER);
        }
    }

    private void send(final int type, final String body) {
        // A customer cannot send until an agent is assigned.
        if (partner == null) {
            Toast.makeText(this, R.string.chat_no_service, Toast.LENGTH_SHORT).show();
            return;
        }
        new ApiInvocationTask<Void, SEIMMessage>(this) {
            @Override
            protected SEIMMessage doInBackgroundInternal(Void... params) {
                // An agent's message goes through the CRM service, and the message it returns is
                // shown. A customer's message is built below and sent through the SDK.
                if (isService) {
                    return AndroidApplication.getApplication().getService(ServiceChatAboutService.class)
                            .sendMessage(String.valueOf(agent.getAdminid()), userJid, seatName, body);
                }
                SEIMMessage m = new SEIMMessage();
                m.cmUserJid = partner;
                m.cmType = type;
                m.cmBody = body;
                // text carries seatName and enterpriseCode as JSON, the same fields extra() reads
                // back when a message is received.
                m.text = ObjectMapperHelper.getObjectMapper().createObjectNode().put("seatName", seatName)
                        .put("enterpriseCode", enterpriseCode).toString();
                // The SDK reports failure by returning false. Throwing turns that into
                // onInvocationFailed with the chat_send_failed text.
                if (!SEIMSdk.sendMessage(m)) {
                    throw new ApiInvocationException("SEIMSdk.sendMessage", "-1", getString(R.string.chat_send_failed));
                }
                return m;
            }

            @Override
            protected void onPostExecuteInternal(SEIMMessage result) {
                super.onPostExecuteInternal(result);
                // The sent message is appended to the live list, the same way as incoming ones.
                adapter.add(result);
                if (type == 1) {
                    // The field is cleared only for text, so a voice send leaves any typed text in
                    // place.
                    etMessage.setText("");
                }
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(ServiceChatActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }

    /**
     * Voice: recorded while the button is held, at most RECORD_SECONDS, counted down in the dialog.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startRecording();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            stopRecording();
        }
        // Returns true so this view keeps receiving the up and cancel events of the same press.
        return true;
    }

    private void startRecording() {
        // Without permission a press only asks for it, and the user must press again after
        // granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }
        // Each recording gets a new file in the cache directory, named by the current time.
        voiceFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(voiceFile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            // On a failed prepare the recorder is released and nulled, so the following up event's
            // stopRecording returns at once.
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
        recorderDialog = new CountRecorderDialogBuilder(this);
        secondsLeft = RECORD_SECONDS;
        recorderDialog.setTvContentText(String.valueOf(secondsLeft));
        recorderDialog.show();
        // The first tick comes one second after recording starts.
        handler.postDelayed(countDown, 1000);
    }

    private void stopRecording() {
        // Guards against an up event after a refused or failed start, and against a second stop
        // after countDown has already stopped at zero.
        if (recorder == null) {
            return;
        }
        // The countdown is cancelled first so it cannot call stopRecording again on a released
        // recorder.
        handler.removeCallbacks(countDown);
        recorder.stop();
        recorder.release();
        recorder = null;
        recorderDialog.demiss();
        // The file path is sent as the body with type 3.
        send(3, voiceFile.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_TRANSFER) {
            tvService.setText(R.string.chat_transferred);
        } else if (requestCode == REQUEST_ADD) {
            ArrayList<Parcelable> added = data.getParcelableArrayListExtra("OPEN_ADD_SERVICE");
            // The returned agents are appended, so members lists every agent joined so far and the
            // header shows them all.
            members.addAll(added);
            StringBuilder names = new StringBuilder();
            for (Parcelable p : members) {
                // Names are joined by "、" with nothing before the first, so A, B and C become
                // "A、B、C".
                names.append(names.length() == 0 ? "" : "、").append(((ServiceCrm) p).getName());
            }
            tvService.setText(getString(R.string.chat_members, names));
        }
    }

    /**
     * History pages come from HistoryPagedAdapter, and the live messages are appended after them
     * as extra rows.
     */
    private class ChatAdapter extends HistoryPagedAdapter<SEIMMessage> {

        /** Messages sent and received while the chat is open, after the history. */
        private final List<SEIMMessage> live = new ArrayList<SEIMMessage>();

        ChatAdapter() {
            super(ServiceChatActivity.this, Const.PAGE_SIZE);
        }

        void add(SEIMMessage m) {
            live.add(m);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Total rows are the parent's history rows plus the live messages.
            return super.getCount() + live.size();
        }

        @Override
        public SEIMMessage getItem(int position) {
            int history = getItemCount();
            // getItemCount is taken as the history size. With 20 history rows, position 19 is
            // history and position 21 maps to live.get(1).
            return position < history ? super.getItem(position) : live.get(position - history);
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup parent) {
            return inflater.inflate(R.layout.item_chat_message, parent, false);
        }

        @Override
        public void bindView(View v, SEIMMessage m, int position) {
            // A message sent by this user shows the "me" label, blue text and right alignment,
            // while others show the friend's nickname on the left. The cast requires the root of
            // item_chat_message to be a LinearLayout.
            TextView text = (TextView) v.findViewById(R.id.tv_message);
            ((TextView) v.findViewById(R.id.tv_name)).setText(m.send ? getString(R.string.chat_me) : m.friendNickName);
            text.setText(NotificationUtil.getLastMsg(m));
            text.setTextColor(getResources().getColor(m.send ? R.color.blue : R.color.text_dark));
            ((LinearLayout) v).setGravity(m.send ? Gravity.RIGHT : Gravity.LEFT);
        }
    }
}
