package com.melvovio.app.modules.agenda;

import android.content.Context;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventAccess;
import com.melvovio.app.utils.EventSession;

import org.json.JSONObject;

import java.util.Collections;
import java.util.concurrent.Callable;

import rx.Observable;

/** Brings the user's agenda (the event's sessions with its meetings, and the user's program rows) up to date (agenda/get). */
public class AgendaUpdater {
    public AgendaUpdater(Context context) {
    }

    /** Emits "complete" once the agenda is stored, or the reason it is not. */
    public Observable<Object> update(Context context) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                String eventId = EventSession.getInstance().getEventId();
                JSONObject answer = new JSONObject(ApiClient.post("agenda/get",
                        Collections.singletonList(new org.apache.http.message.BasicNameValuePair("eventid", eventId))));
                if (!"200".equals(answer.optString("status"))) return answer.optString("error", "");
                EventAccess.store(answer.getJSONObject("data"));
                return "complete";
            }
        });
    }
}
