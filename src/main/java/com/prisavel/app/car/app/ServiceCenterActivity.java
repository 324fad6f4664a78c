/*
 * Shows the unread IM conversations and, for a logged-in user, paged feedback replies. onResume
 * rebuilds the conversation rows from NotificationUtil's unread map and keeps each row's last
 * message in lastMessages at the same index. A tap opens ServiceChatActivity with the
 * enterpriseCode, seatName, service flag and user JID read from that message's extra JSON. The
 * feedback list asks for pages through the adapter's page-miss listener, which runs loadFeedback
 * and feeds the result back.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.adapter.FeedbackAdapter;
import com.prisavel.app.car.adapter.HistoryPagedAdapter;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.Feedback;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.LeaveMsgService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.xmpp.NotificationUtil;
import com.solveren.im.entry.SEIMMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Opened by the IM notification: the unread conversations, each opening its chat, and the logged-in
 * user's feedback replies.
 */
public class ServiceCenterActivity extends HeaderActivity implements AdapterView.OnItemClickListener {

    /**
     * Runs parallel to the rows of conversations: the row at position n came from
     * lastMessages.get(n), so both are cleared and filled together.
     */
    private final List<SEIMMessage> lastMessages = new ArrayList<SEIMMessage>();
    private ArrayAdapter<String> conversations;
    private FeedbackAdapter feedbackAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_center);
        setTitle(R.string.title_service_center);
        conversations = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.list_conversation);
        list.setAdapter(conversations);
        list.setOnItemClickListener(this);
        final Account account = AndroidApplication.getApplication().getService(AccountService.class).currentUser();
        // With no logged-in user the feedback list gets no adapter and feedbackAdapter stays null.
        if (account != null) {
            feedbackAdapter = new FeedbackAdapter(this, Const.PAGE_SIZE);
            feedbackAdapter.setOnPageMissListener(new HistoryPagedAdapter.OnPageMissListener() {
                @Override
                public void onPageMiss(int page, int pageSize) {
                    // The account captured at create time is used for every page.
                    loadFeedback(account.getAccountNum(), page, pageSize);
                }
            });
            ((ListView) findViewById(R.id.list_feedback)).setAdapter(feedbackAdapter);
        }
    }

    private void loadFeedback(final String userId, final int page, final int pageSize) {
        new ApiInvocationTask<Void, List<Feedback>>(this) {
            @Override
            protected List<Feedback> doInBackgroundInternal(Void... params) {
                return AndroidApplication.getApplication().getService(LeaveMsgService.class)
                        .getFeedbackList(userId, page, pageSize);
            }

            @Override
            protected void onPostExecuteInternal(List<Feedback> result) {
                super.onPostExecuteInternal(result);
                feedbackAdapter.feedPage(result);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                // null is fed on failure so the adapter still gets an answer for the missed page.
                feedbackAdapter.feedPage(null);
                Toast.makeText(ServiceCenterActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so conversations read while away drop out and new ones appear.
        lastMessages.clear();
        conversations.clear();
        Map<String, Object[]> unread = NotificationUtil.getUnreadMsgCountMap();
        // The loop runs under a lock on the map itself, so other code holding the same lock cannot
        // change the map mid-loop.
        synchronized (unread) {
            for (Object[] value : unread.values()) {
                // Each value is an array: index 0 goes into the row text, and index 1 is cast to
                // the last SEIMMessage.
                SEIMMessage last = (SEIMMessage) value[1];
                lastMessages.add(last);
                // If the message text is not JSON, extra returns a missing node, and path then
                // asText yields no value instead of throwing.
                conversations.add(getString(R.string.center_conversation_row, last.friendNickName,
                        ServiceChatActivity.extra(last).path("seatName").asText(), value[0], NotificationUtil.getLastMsg(last)));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SEIMMessage last = lastMessages.get(position);
        // asBoolean on a missing toService field gives false, so the chat opens in customer mode
        // by default.
        JsonNode extra = ServiceChatActivity.extra(last);
        ArrayList<String> params = new ArrayList<String>();
        params.add(extra.path("enterpriseCode").asText());
        params.add(extra.path("seatName").asText());
        // The enterprise code goes first and the seat name second, because ServiceChatActivity
        // reads index 0 and then index 1.
        startActivity(new Intent(this, ServiceChatActivity.class).putExtra(ServiceChatActivity.WEB_CALL_PARAMS, params)
                .putExtra(Const.ISSERVICE, extra.path("toService").asBoolean())
                .putExtra(ChangeServiceActivity.PARAM_USER_JID, last.cmUserJid));
    }
}
