/*
 * Keeps the state of one open call and turns its changes into lists of ActivityEvent passed to the
 * emit callback, with the name callback giving each event the account's display name. A call opens
 * through reset, which dialed also uses. While call is 0, answered, declined, hangUp and rangOn do
 * nothing. Answer and decline events carry the seconds since ringAt, computed by secondsSince.
 * Because reset sets ringAt to 0, those seconds stay 0 unless ringAt is set to a positive time
 * after the call opens.
 */
package app.zenvavan.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the one open call and emits its activity events (dial, ring, answer, decline),
 * each event carrying the call id.
 */
public final class CallTracker {
    public final BridgeServiceLambda3 name;
    public final BridgeServiceLambda3 emit;
    public long call;                       // call id; 0 = no open call
    public String number = "";              // other party's number for the open call
    public long ringAt;
    public long talkFrom;
    public String holder = "";              // account currently on this call
    public String hungUpBy;                 // account that ended it
    public boolean answered;
    /**
     * HashSet.add returns false for an account already present, so repeated rangOn calls emit each
     * account once per call; reset empties it.
     */
    public final HashSet<String> rang = new HashSet<>();   // accounts that rang for the open call

    /**
     * name is invoked with an account and its result is cast to String for each event; emit is
     * invoked with the finished event list.
     */
    public CallTracker(BridgeServiceLambda3 name, BridgeServiceLambda3 emit) {
        this.name = name;
        this.emit = emit;
    }

    /** Starts tracking a call placed by [account]. */
    public final void dialed(long callId, String number, String account, long now) {
        // reset runs first because it clears answered and holder, which the next lines then set
        // for the outgoing call.
        reset(callId, number);
        // With answered true, later answered() and declined() calls return early and hangUp can
        // record who ended the call.
        answered = true;                // an outgoing call has no ring/answer phase
        holder = account;
        talkFrom = 0L;
        emit.invoke(Collections.singletonList(
                new ActivityEvent(now, "dial", number, account, (String) name.invoke(account), callId, 0L, 0, null,
                        0L, 0L)));
    }

    /** The call was answered by [account]; recorded once per call. */
    public final void answered(long now, String account) {
        // A second answer on the same call is ignored, so only the first account is kept as holder
        // and talkFrom is set once.
        if (call == 0L || answered) return;
        answered = true;
        holder = account;
        talkFrom = now;
        emit.invoke(Collections.singletonList(
                new ActivityEvent(now, "answer", number, account, (String) name.invoke(account), call, 0L,
                        secondsSince(ringAt, now), null, 0L, 0L)));
    }

    /** The call was declined before being answered; [withText] marks a decline with a text reply. */
    public final void declined(String account, boolean withText, long now) throws JSONException {
        if (call == 0L || answered) return;
        // Only hungUpBy changes; answered stays false and call stays open.
        hungUpBy = account;
        emit.invoke(Collections.singletonList(
                new ActivityEvent(now, "decline", number, account, (String) name.invoke(account), call, 0L,
                        secondsSince(ringAt, now), withText ? new JSONObject().put("text", true) : null, 0L, 0L)));
    }

    /** Records who hung up an answered call. */
    public final void hangUp(String account) {
        // hangUp records who ended the call but emits no event.
        if (call == 0L || !answered) return;
        hungUpBy = account;
    }

    /** Emits one ring event for each account that has not rung yet on the open call. */
    public final void rangOn(List<String> accounts, long now) {
        if (call == 0L) return;
        ArrayList<String> ringing = new ArrayList<>();
        for (String account : accounts) {
            // Empty names are skipped. Example: accounts ["a", "", "a"] with rang empty gives
            // ringing ["a"], so one ring event.
            if (account.length() > 0 && rang.add(account)) {
                ringing.add(account);
            }
        }
        // Nothing is emitted when every account has already rung, rather than an empty list.
        if (ringing.isEmpty()) return;
        ArrayList<ActivityEvent> events = new ArrayList<>(ringing.size());
        for (String account : ringing) {
            events.add(new ActivityEvent(now, "ring", number, account, (String) name.invoke(account), call, 0L, 0,
                    null, 0L, 0L));
        }
        emit.invoke(events);
    }

    /**
     * Opens callId as the current call and clears all per-call state. Passing 0 leaves the tracker
     * with no open call.
     */
    public final void reset(long callId, String number) {
        call = callId;
        this.number = number;
        ringAt = 0L;
        talkFrom = 0L;
        holder = "";
        hungUpBy = null;
        answered = false;
        rang.clear();
    }

    /** Whole seconds from [from] to [now], rounded; 0 if [from] is unset or later than [now]. */
    public static int secondsSince(long from, long now) {
        if (from > 0L) {
            // Adding 500 rounds to the nearest second: 1499 ms gives 1999/1000 = 1, and 1500 ms
            // gives 2. When from is 2000 ms after now, (-2000+500)/1000 = -1, which falls through
            // to 0.
            int seconds = (int) ((now - from + 500) / 1000);
            if (seconds >= 0) {
                return seconds;
            }
        }
        return 0;
    }
}
