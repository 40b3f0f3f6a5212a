/*
 * Intercepts multi-touch gestures on a FrameLayout, stores pointer positions per frame, and turns
 * a finished gesture into either a signed stamp request handed to onStampSuccess or a coded error
 * handed to onStampError. dispatchTouchEvent appends each event to a text log and tracks which
 * pointer counts were held long enough. It stores frames while the count keeps rising, and on up
 * or cancel it calls submitStamp, which validates the gesture, packs the frames into parameters
 * and resets capture state. initPlatform is expected to run first: it sets keys and endpoints on
 * EchossSdk, then initializes from a cached expiry or a server call, ending in onInitSucceeded or
 * onInitFailed. Subclasses override the empty callbacks.
 */
package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;
import com.telsarel.telsarel.utilities.CheckInternetUtility;

public class StampBaseView extends FrameLayout {

    /**
     * Static, so the id and secret are shared by every instance even though the setters are
     * instance methods.
     */
    private static String clientId;
    private static String clientSecret;
    private Context context;
    private DisplayMetrics displayMetrics;
    /**
     * When true, dispatchTouchEvent hands every event straight to the children and records
     * nothing.
     */
    private boolean passThrough = false;
    /**
     * Pointer count above which forwardTouch turns a pointer-down into a cancel before the
     * children see it; default 1.
     */
    private int allowingTouchPointCount = 1;
    /**
     * Event time of the last ACTION_DOWN; log timestamps and the hold check are measured from it.
     */
    private long lastEventTime = 0;
    /**
     * Elapsed time of the previous non-move event; the next one counts as a hold only if it comes
     * more than EchossSdk.defaultLimit later.
     */
    private int lastElapsedTime = 0;
    private int lastPointerCount = 0;
    /**
     * Pointer count last credited after the first lift; set to 5 on each down, so the first later
     * count other than 5 registers as a change.
     */
    private int previousPointerCount = 5;
    /**
     * True from the down until the first pointer lifts; selects which branch of the hold check
     * runs.
     */
    private boolean initialTouchPhase = true;
    /**
     * First pointer count above one seen held; when the held count later falls below it, the
     * stored frames are reordered.
     */
    private int peakPointerCount = 0;
    /**
     * Indexed by pointer count and set once that many pointers were held longer than the limit;
     * with pattern 0 disabled, submitStamp rejects the gesture if an enabled pattern's entry is
     * unset.
     */
    private boolean[] touchedFlags = new boolean[EchossSdk.patternTypeCount];
    /**
     * Highest pointer count in this gesture; capture happens only at or above it, so it never
     * falls until reset.
     */
    private int maxPointerSeen = 0;
    /**
     * Captured frames, each a list of patternTypeCount points with unused slots filled by
     * (-1,-1,-1).
     */
    private ArrayList<ArrayList<TouchPoint>> touchFrames = new ArrayList<>();
    /**
     * Latest positions for pointer counts at or above the detect count but below the processing
     * count; cleared and refilled whenever such a count reaches the maximum.
     */
    private ArrayList<TouchPoint> pendingTouchPoints = new ArrayList<>();
    /**
     * Device and coordinate entries built by submitStamp, cleared again after each request is
     * built.
     */
    public ArrayList<AbstractMap.SimpleEntry> params = null;
    /**
     * Time of the last accepted submission; a second one within 1000 ms is rejected with ES07, and
     * this field then returns to 0.
     */
    private long lastSubmitTime = 0;
    /**
     * Text log of the gesture; it restarts empty on each down and is sent as the cl parameter.
     */
    private String touchLog = null;
    /**
     * Set once a request has been built, so a later up or cancel in the same gesture only forwards
     * the event; cleared on down.
     */
    private boolean submitted = false;

    /**
     * One pointer sample: the event position offset by the view's left and top, plus the touch
     * size; -1 in every field marks an empty slot.
     */
    protected class TouchPoint {
        public float posX;
        public float posY;
        public float size;

        public TouchPoint(float x, float y, float s) {
            posX = x;
            posY = y;
            size = s;
        }
    }

    /**
     * Comma-joined values of one pointer slot taken from selected frames, as built by
     * buildCoordinates.
     */
    protected class CoordinateSeries {
        public String xValues;
        public String yValues;
        public String sizeValues;

        public CoordinateSeries(String xData, String yData, String sizeData) {
            xValues = xData;
            yValues = yData;
            sizeValues = sizeData;
        }
    }

    /**
     * Reached when EchossSdk.initialize reports ready; empty so subclasses can override it.
     */
    public void onInitSucceeded() {
    }

    public void onInitFailed(String errorCode, String errorMessage) {
    }

    public void setPassThrough(boolean pass) {
        passThrough = pass;
    }

    public void setDisplayMetrics(DisplayMetrics metrics) {
        displayMetrics = metrics;
    }

    /**
     * Writes the static field, so the value applies to every instance.
     */
    public void setClientID(String clientID) {
        clientId = clientID;
    }

    public void setclientSecret(String secret) {
        clientSecret = secret;
    }

    public static String getClientID() {
        return clientId;
    }

    public static String getclientSecret() {
        return clientSecret;
    }

    public StampBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public StampBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /**
     * Marks the SDK ready without a fresh server answer and goes on to configuration; used when a
     * cached expiry exists.
     */
    private void finishInit() {
        EchossSdk.ready = true;
        loadConfig();
    }

    /**
     * Relays the outcome of EchossSdk.initialize to onInitFailed or onInitSucceeded.
     */
    private void loadConfig() {
        EchossSdk.initialize(this.context, new EchossSdk.EchossListener() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                onInitFailed(errorCode, errorMessage);
            }

            @Override
            public void onReady() {
                onInitSucceeded();
            }
        });
    }

    /**
     * Returns early in the layout editor, so context and params stay null there.
     */
    private void setup(Context context) {
        if (isInEditMode()) return;

        this.context = context;
        params = new ArrayList<>();
        reset();
    }

    /**
     * Finds the first frame whose fifth slot is filled and matches each current pointer to its
     * nearest unclaimed slot there. It then rewrites every such frame so the matched slots come
     * first, in pointer order, followed by the unmatched ones. Example: pointers matched to slots
     * 3 and 0 give the order 3,0,1,2,4. Runs when the held count drops, so stored slot i lines up
     * with pointer i of this event.
     */
    private void reorderPointers(MotionEvent event) {
        // 현재 포인터 위치에 맞춰 저장된 frame의 포인트 순서를 재배치

        // Order 조정이 필요한 첫번째 frame 인덱스 찾기 -> 5번째 요소가 채워져 있는 frame
        int targetFrameIndex = -1;
        for (int i = 0; i < touchFrames.size(); ++i) {
            ArrayList<TouchPoint> points = touchFrames.get(i);
            if (points.size() > 5 || points.get(4).posX == -1) {
                continue;
            }

            targetFrameIndex = i;
            break;
        }

        if (targetFrameIndex == -1) {
            return;
        }

        // 실제 데이터와 위치가 가장 가까운 데이터 찾기
        int[] indices = new int[event.getPointerCount()];
        ArrayList<TouchPoint> points = touchFrames.get(targetFrameIndex);
        // Marks slots already claimed so two pointers never share one.
        boolean[] taken = new boolean[5];

        for (int i = 0; i < indices.length; ++i) {
            int matchedIndex = -1;
            // A slot is chosen only if its summed distance is below this bound of 9999.
            float minDistance = 9999;

            float eventPosX = event.getX(i) + getLeft();
            float eventPosY = event.getY(i) + getTop();

            for (int j = 0; j < 5; ++j) {
                if (taken[j]) {
                    continue;
                }
                TouchPoint p = points.get(j);
                // Manhattan distance; e.g. an event at (100,200) against a slot at (90,230) gives
                // 10+30=40.
                float distance = Math.abs(eventPosX - p.posX) + Math.abs(eventPosY - p.posY);

                if (distance < minDistance) {
                    minDistance = distance;
                    matchedIndex = j;
                }
            }

            indices[i] = matchedIndex;
            if (matchedIndex >= 0) {
                taken[matchedIndex] = true;
            }
        }

        // indices 배열에 존재하지 않는 숫자들을 remaining에 저장
        ArrayList<Integer> remaining = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            remaining.add(i);
        }

        // Each stored slot is matched by at most one event pointer, so every matched slot is
        // removed here and the order list holds no duplicate.
        for (int i = 0; i < indices.length; i++) {
            int size = remaining.size();
            for (int j = 0; j < size; j++) {
                if (indices[i] == remaining.get(j)) {
                    remaining.remove(j);
                    break;
                }
            }
        }

        // Order 조정
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < indices.length; i++) {
            order.add(indices[i]);
        }

        for (int i = 0; i < remaining.size(); i++) {
            order.add(remaining.get(i));
        }

        // 저장되어 있는 모든 frame에 걸쳐, 5번째 요소가 채워져 있는 frame이면 order에 따라 배치를 변경
        for (int i = 0; i < touchFrames.size(); ++i) {
            ArrayList<TouchPoint> touchPoints = touchFrames.get(i);
            if (touchPoints.size() > 5 || touchPoints.get(4).posX == -1) {
                continue;
            }

            ArrayList<TouchPoint> newTouchPoints = new ArrayList<>();
            for (int j = 0; j < order.size(); j++) {
                newTouchPoints.add(touchPoints.get(order.get(j)));
            }

            // Replacing at the same index keeps the frame sequence in order while the loop walks
            // it.
            touchFrames.remove(i);
            touchFrames.add(i, newTouchPoints);
        }
    }

    /**
     * Validates a finished gesture and either builds the signed request for onStampSuccess or
     * reports a coded error; every path ends in reset. Returns false only for the three early
     * rejections (too few points, no network, app id mismatch). On false, dispatchTouchEvent falls
     * through to frame capture for the up event. Every other path returns true.
     */
    private boolean submitStamp(int attempt) {
        // 포인트 개수가 부족하면 무시
        if (maxPointerSeen < EchossSdk.getTouchDetectDotCount()) {
            reset();
            return false;
        }

        if (!CheckInternetUtility.isNetworkAvailable(this.context)) {
            onStampError("ES01", EchossSdk.getInstance().getMessage("ES01"));
            reset();
            return false;
        }

        // On an app id mismatch, the code depends on the device model: ES03 if it is excluded,
        // ES05 otherwise.
        if (!EchossSdk.isAppIdMatched()) {
            if (EchossSdk.isExcludedModel()) {
                onStampError("ES03", EchossSdk.getInstance().getMessage("ES03"));
            } else {
                onStampError("ES05", EchossSdk.getInstance().getMessage("ES05"));
            }

            reset();
            return false;
        }

        // Display metrics may be unset here, in which case these values stay zero.
        DisplayMetrics metrics = this.displayMetrics;
        float xInches = metrics != null ? metrics.xdpi : 0;
        float yInches = metrics != null ? metrics.ydpi : 0;

        // The tail below handles the case with no frames: ES06 if enough pointers were seen, then
        // the log is sent and state resets.
        if (touchFrames.size() > 0) {
            if (params == null) {
                params = new ArrayList<>();
            }
            params.clear();

            params.add(new AbstractMap.SimpleEntry("modlNm", android.os.Build.MODEL));

            if (this.displayMetrics != null) {
                params.add(new AbstractMap.SimpleEntry("dpi", String.valueOf(this.displayMetrics.densityDpi)));
                params.add(new AbstractMap.SimpleEntry("density", String.valueOf(this.displayMetrics.density)));
                params.add(new AbstractMap.SimpleEntry("xdpi", String.valueOf(this.displayMetrics.xdpi)));
                params.add(new AbstractMap.SimpleEntry("ydpi", String.valueOf(this.displayMetrics.ydpi)));
                params.add(new AbstractMap.SimpleEntry("hpic", String.valueOf(this.displayMetrics.heightPixels)));
                params.add(new AbstractMap.SimpleEntry("wpic", String.valueOf(this.displayMetrics.widthPixels)));
            }

            // At patternTypeCount pointers every slot holds a real pointer, so a negative x there
            // is a real position rather than the -1 filler. Below that count, frames are kept as
            // they are.
            boolean isGroup = maxPointerSeen < EchossSdk.patternTypeCount;

            // positX 값이 음수(터치스크린 범위 밖)이면 프레임 자체를 삭제
            if (!isGroup) {
                for (int i = touchFrames.size() - 1; i >= 0; --i) {
                    ArrayList<TouchPoint> points = touchFrames.get(i);

                    boolean outRangeData = false;
                    for (int j = 0; j < points.size(); ++j) {
                        if (points.get(j).posX < 0) {
                            outRangeData = true;
                            break;
                        }
                    }

                    if (outRangeData) {
                        touchFrames.remove(i);
                    }
                }
            }

            // Emits p_x1..p_x5, p_y1..p_y5 and s_1..s_5 from slots 0 to 4 via buildCoordinates.
            for (int i = 0; i < 5; i++) {
                CoordinateSeries series = buildCoordinates(i, 0);
                params.add(new AbstractMap.SimpleEntry("p_x" + (i + 1), series.xValues));
                params.add(new AbstractMap.SimpleEntry("p_y" + (i + 1), series.yValues));
                params.add(new AbstractMap.SimpleEntry("s_" + (i + 1), series.sizeValues));
            }

            long currentTime = Calendar.getInstance().getTimeInMillis();

            // With pattern 0 disabled, each enabled pattern index must have its touchedFlags entry
            // set; the first one missing fails with ES06.
            if (!EchossSdk.isPatternEnabled(0)) {
                for (int pattern = 1; pattern < EchossSdk.patternTypeCount; pattern++) {
                    if (EchossSdk.isPatternEnabled(pattern) && !touchedFlags[pattern]) {
                        Logger.log("FINTERING : " + pattern + " -- " + touchedFlags[pattern]);
                        onStampError("ES06", EchossSdk.getInstance().getMessage("ES06"));
                        reset();
                        return true;
                    }
                }
            }

            // Example: last submit at 10000 ms and now 10600 gives 600 < 1000, so ES07. Zeroing
            // lastSubmitTime means the next attempt is not throttled.
            if (lastSubmitTime != 0 && currentTime - lastSubmitTime < 1000) {
                onStampError("ES07", EchossSdk.getInstance().getMessage("ES07"));
                reset();
                lastSubmitTime = 0;
                return true;
            }

            lastSubmitTime = currentTime;

            // A separate list receives the SDK-level entries, so params keeps only device and
            // coordinate entries.
            ArrayList<AbstractMap.SimpleEntry> requestParams = new ArrayList<>();
            requestParams.addAll(params);

            requestParams.add(new AbstractMap.SimpleEntry("equipNo", EchossSdk.getInstance(getContext()).getEquipNo()));
            requestParams.add(new AbstractMap.SimpleEntry("key", EchossSdk.appKey));
            requestParams.add(new AbstractMap.SimpleEntry("equipTyp", EchossSdk.equipType));

            double latitude = EchossSdk.getInstance(getContext()).getLatitude();
            double longitude = EchossSdk.getInstance(getContext()).getLongitude();
            requestParams.add(new AbstractMap.SimpleEntry("curLati", String.valueOf(latitude)));
            requestParams.add(new AbstractMap.SimpleEntry("curLongti", String.valueOf(longitude)));

            requestParams.add(new AbstractMap.SimpleEntry("netTyp", EchossSdk.netType));
            requestParams.add(new AbstractMap.SimpleEntry("mcc", EchossSdk.mcc));
            requestParams.add(new AbstractMap.SimpleEntry("mnc", EchossSdk.mnc));
            requestParams.add(new AbstractMap.SimpleEntry("lac", EchossSdk.lac));

            requestParams.add(new AbstractMap.SimpleEntry("cellId", EchossSdk.cellId));
            requestParams.add(new AbstractMap.SimpleEntry("basestationId", EchossSdk.basestationId));
            requestParams.add(new AbstractMap.SimpleEntry("cdmaLati", EchossSdk.cdmaLati));
            requestParams.add(new AbstractMap.SimpleEntry("cdmaLongti", EchossSdk.cdmaLongti));
            requestParams.add(new AbstractMap.SimpleEntry("equipTyp", EchossSdk.equipType));
            requestParams.add(new AbstractMap.SimpleEntry("cl", touchLog));

            JSONObject data = new JSONObject();

            try {
                // The signed object must contain s, p, c and version; a missing key throws
                // JSONException and yields ES06 instead of success.
                data = EchossSdk.getInstance(getContext()).buildSignedRequest(requestParams);

                // Joined as a query string of the form s=<s>&p=<p>&c=<c>&version=<version> for
                // onStampSuccess.
                String transactionParams = "s=" + data.getString("s");
                transactionParams += "&p=" + data.getString("p");
                transactionParams += "&c=" + data.getString("c");
                transactionParams += "&version=" + data.getString("version");

                onStampSuccess(transactionParams);
            } catch (JSONException exception) {
                exception.printStackTrace();
                onStampError("ES06", EchossSdk.getInstance().getMessage("ES06"));
            }

            if (this.params != null && !this.params.isEmpty()) {
                this.params.clear();
            }

            // Set even when signing failed, so any further up or cancel in this gesture is only
            // forwarded.
            submitted = true;
            EchossSdk.getInstance().sendTouchLog(maxPointerSeen, false, "1");
            reset();
            return true;
        }

        if (maxPointerSeen >= EchossSdk.getEffectDotCount()) {
            onStampError("ES06", EchossSdk.getInstance().getMessage("ES06"));
        }

        EchossSdk.getInstance().sendTouchLog(maxPointerSeen, false, "1");
        reset();
        return true;
    }

    /**
     * Passes the event to the FrameLayout's own dispatch and returns the caller's result, not the
     * children's. A pointer-down beyond allowingTouchPointCount becomes a cancel first, so with
     * the default of 1 a second finger cancels the children's gesture.
     */
    private boolean forwardTouch(MotionEvent event, boolean result) {
        if (event.getPointerCount() > allowingTouchPointCount && event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            Logger.log("handleDispatchTouchEventResult -- Cancel");
            event.setAction(MotionEvent.ACTION_CANCEL);
        }

        super.dispatchTouchEvent(event);

        return result;
    }

    /**
     * Clears only the capture state; the log, timing fields, lastSubmitTime and submitted are
     * managed by dispatchTouchEvent and submitStamp.
     */
    private void reset() {
        touchFrames.clear();
        maxPointerSeen = 0;
        peakPointerCount = 0;

        for (int i = 0; i < EchossSdk.patternTypeCount; i++) {
            touchedFlags[i] = false;
        }
    }

    /**
     * Handles each event in four steps: logging, hold tracking, submission on up or cancel, and
     * frame capture. Outside pass-through it returns true whatever the children do.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (passThrough) {
            return super.dispatchTouchEvent(event);
        }

        int pointerCount = event.getPointerCount();
        boolean result = true;
        int elapsedTime = 0;
        String pressMark = "";

        // A down starts a new gesture: timing, phase and log restart here, while capture state was
        // already cleared by the previous submission attempt.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastEventTime = event.getEventTime();
            lastPointerCount = 0;
            initialTouchPhase = true;
            lastElapsedTime = 0;
            previousPointerCount = 5;
            touchLog = "";
        }

        // A down leaves the log empty and is not a pointer-down, so the first entry comes from the
        // first pointer-down, and every later event is logged.
        if (!touchLog.equals("") || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            elapsedTime = (int) (event.getEventTime() - lastEventTime);
            pressMark = "";

            // Action code 2 is MotionEvent.ACTION_MOVE and is logged as M; ups are logged as U;
            // anything else is logged as D.
            if (event.getAction() == 2) {
                pressMark = "M";
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                pressMark = "U";
            } else {
                pressMark = "D";
            }

            // Entry format: pointer count, '+', elapsed ms padded to three digits, then '+mark,'
            // and the coordinates for each pointer, closed by '^'; e.g. two pointers at 45 ms
            // start with '2+045'.
            touchLog = touchLog + pointerCount + "+" + String.format("%03d", elapsedTime);

            for (int i = 0; i < pointerCount; i++) {
                touchLog = touchLog + "+" + pressMark + "," + event.getX(i) + getLeft() + "," + event.getY(i) + getTop();
            }

            touchLog = touchLog + "^";
        }

        // Moves are skipped; a non-move event arriving more than defaultLimit ms after the
        // previous one means the earlier pointer count was held.
        if (event.getAction() != 2) {
            elapsedTime = (int) (event.getEventTime() - lastEventTime);

            if (elapsedTime > lastElapsedTime + EchossSdk.defaultLimit) {
                // Before the first lift, the count credited is the one present before this event;
                // after it, the current count is credited only when it differs from the last
                // credited one.
                if (initialTouchPhase) {
                    if (lastPointerCount < EchossSdk.patternTypeCount) {
                        touchedFlags[lastPointerCount] = true;
                    }

                    if (peakPointerCount == 0 && lastPointerCount > 1) {
                        peakPointerCount = lastPointerCount;
                    }
                } else {
                    if (previousPointerCount != pointerCount) {
                        if (pointerCount < EchossSdk.patternTypeCount) {
                            touchedFlags[pointerCount] = true;
                        }

                        // Fewer pointers than the peak: realign the stored frames to the remaining
                        // pointers and lower the peak to match.
                        if (peakPointerCount > pointerCount) {
                            reorderPointers(event);
                            peakPointerCount = pointerCount;
                        }

                        previousPointerCount = pointerCount;
                    }
                }
            }

            lastElapsedTime = elapsedTime;
            lastPointerCount = pointerCount;

            if (initialTouchPhase && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                initialTouchPhase = false;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                submitted = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (submitted) {
                    result = forwardTouch(event, result);
                    return result;
                }

                // A true result ends handling here; on false the up event falls through to capture
                // with freshly reset state.
                if (submitStamp(0)) {
                    result = forwardTouch(event, result);
                    return result;
                }

                break;
        }

        // Example: with a maximum of 3, a 4-pointer event adds a frame and raises the maximum to
        // 4, while a later 3-pointer event adds nothing.
        if (pointerCount >= EchossSdk.getAuthProcDotCount()) {
            if (maxPointerSeen <= pointerCount) {
                maxPointerSeen = pointerCount;
                ArrayList<TouchPoint> framePoints = new ArrayList<>();
                touchFrames.add(framePoints);

                // Every frame gets patternTypeCount slots; slots beyond the current pointers hold
                // the -1 filler that reorderPointers and the negative-x filter check.
                for (int i = 0; i < EchossSdk.patternTypeCount; i++) {
                    if (i > pointerCount - 1) {
                        framePoints.add(new TouchPoint(-1, -1, -1));
                    } else {
                        framePoints.add(new TouchPoint(event.getX(i) + getLeft(), event.getY(i) + getTop(), event.getSize(i)));
                    }
                }
            }
        } else if (pointerCount >= EchossSdk.getTouchDetectDotCount()) {
            if (maxPointerSeen <= pointerCount) {
                maxPointerSeen = pointerCount;
                pendingTouchPoints.clear();

                for (int i = 0; i < pointerCount; i++) {
                    TouchPoint point = new TouchPoint(event.getX(i) + getLeft(), event.getY(i) + getTop(), event.getSize(i));
                    pendingTouchPoints.add(point);
                }
            }
        }

        return forwardTouch(event, result);
    }

    public void setAllowingTouchPointCount(int num) {
        allowingTouchPointCount = num;
    }

    public int getAllowingTouchPointCount() {
        return allowingTouchPointCount;
    }

    /**
     * Delegates to EchossSdk for this app's signature hash.
     */
    public String getHashKey() {
        return EchossSdk.getAppSignatureHash(getContext());
    }

    /**
     * Stores the app key, the equipment type (platformType plus "A") and the language on
     * EchossSdk, then picks endpoints by region and key prefix. It then initializes: straight to
     * loadConfig if already ready, through finishInit if a cached expiry lies in the future, or
     * otherwise through a server request.
     */
    public void initPlatform(String appId, int regionCode, int langCode, String platformType) {
        Logger.log("initEchossPlatform");
        EchossSdk.appKey = appId;
        EchossSdk.equipType = platformType + "A";
        EchossSdk.getRegionCode(regionCode);
        EchossSdk.language = EchossSdk.getLanguage(langCode);

        // A key starting with lowercase p selects production endpoints; any other first letter
        // selects the development or staging set. An empty appId throws here.
        boolean isProductionKey = appId.substring(0, 1).equals("p");

        // Region codes 0 to 6 each set the base, request and log URLs; any other code leaves the
        // previous URLs in place.
        if (regionCode == 0) {
            if (!isProductionKey) {
                EchossSdk.baseUrl = "http://sdk-dev.region0.example/csc/apis/init";
                EchossSdk.requestUrl = "http://sdk-dev.region0.example/csc/sdks/initapp";
                EchossSdk.logUrl = "http://sdk-dev.region0.example/csc/sdks/log";
            } else {
                EchossSdk.baseUrl = "https://sdk.region0.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk.region0.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk.region0.example/csc/sdks/log";
            }
        } else if (regionCode == 1) {
            if (!isProductionKey) {
                EchossSdk.baseUrl = "https://sdk-dev.region1.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk-dev.region1.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk-dev.region1.example/csc/sdks/log";
            } else {
                EchossSdk.baseUrl = "https://sdk.region1.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk.region1.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk.region1.example/csc/sdks/log";
            }
        } else if (regionCode == 2) {
            if (!isProductionKey) {
                EchossSdk.baseUrl = "https://sdk-dev.region2.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk-dev.region2.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk-dev.region2.example/csc/sdks/log";
            } else {
                EchossSdk.baseUrl = "https://sdk.region2.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk.region2.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk.region2.example/csc/sdks/log";
            }
        } else if (regionCode == 3) {
            if (!isProductionKey) {
                EchossSdk.baseUrl = "https://sdk-dev.region3.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk-dev.region3.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk-dev.region3.example/csc/sdks/log";
            } else {
                EchossSdk.baseUrl = "https://sdk.region3.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk.region3.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk.region3.example/csc/sdks/log";
            }
        } else if (regionCode == 4) {
            if (!isProductionKey) {
                EchossSdk.baseUrl = "https://sdk-dev.region4.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk-dev.region4.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk-dev.region4.example/csc/sdks/log";
            } else {
                EchossSdk.baseUrl = "https://sdk.region4.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk.region4.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk.region4.example/csc/sdks/log";
            }
        } else if (regionCode == 5) {
            if (!isProductionKey) {
                EchossSdk.baseUrl = "https://sdk-stg.region5.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk-stg.region5.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk-stg.region5.example/csc/sdks/log";
            } else {
                EchossSdk.baseUrl = "https://sdk.region5.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk.region5.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk.region5.example/csc/sdks/log";
            }
        } else if (regionCode == 6) {
            if (!isProductionKey) {
                EchossSdk.baseUrl = "https://sdk-stg.region6.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk-stg.region6.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk-stg.region6.example/csc/sdks/log";
            } else {
                EchossSdk.baseUrl = "https://sdk.region6.example/csc/apis/init";
                EchossSdk.requestUrl = "https://sdk.region6.example/csc/sdks/initapp";
                EchossSdk.logUrl = "https://sdk.region6.example/csc/sdks/log";
            }
        }

        if (EchossSdk.ready) {
            loadConfig();
            return;
        }

        // The preference keyed by the app key holds an expiry in milliseconds; missing or empty
        // counts as expired, and a non-numeric value makes parseLong throw.
        final String cachedValue = EchossSdk.getInstance(this.context).getPref(EchossSdk.appKey);
        long expirationTime = 0;
        if (cachedValue == null || cachedValue.equals("")) {
            expirationTime = 0;
        } else {
            expirationTime = Long.parseLong(cachedValue);
        }
        long currentTime = System.currentTimeMillis();

        // Example: expiry 5000 and now 6000 sends a request, while expiry 7000 goes to finishInit
        // without one.
        if (cachedValue == null || cachedValue.equals("") || expirationTime < currentTime) {
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("key", appId);
                requestParams.put("lang", EchossSdk.language);
                requestParams.put("eq", EchossSdk.equipType);
                requestParams.put("eqInfo", this.context.getPackageName());
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            final StampBaseView owner = this;

            ApiClient.getInstance().sendRequest(this.context, EchossSdk.baseUrl, requestParams, new ApiClient.ResponseListener() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    Logger.log("success : " + response.toString());
                    // A resCd of "0000" sets ready; on any other code a cached value still allows
                    // finishInit, and without one resCd and resMsg go to onInitFailed.
                    EchossSdk.ready = response.getString("resCd").equals("0000");
                    if (EchossSdk.ready) {
                        owner.loadConfig();
                    } else if (cachedValue != null && !cachedValue.equals("")) {
                        owner.finishInit();
                    } else {
                        owner.onInitFailed(response.getString("resCd"), response.getString("resMsg"));
                    }
                }

                @Override
                public void onError(String code, String message) {
                    // Request failures fall back to the cached value the same way.
                    if (cachedValue != null && !cachedValue.equals("")) {
                        owner.finishInit();
                    } else {
                        owner.onInitFailed(code, message);
                    }
                }
            });
        } else {
            finishInit();
        }
    }

    public void onStampError(String errorCode, String errorMessage) {
    }

    public void onStampSuccess(String queryParams) {
    }

    /**
     * Samples one slot from up to three frames: the first, second-to-last and last when there are
     * three or more; the first and last for two; the first alone for one. For example, 10 frames
     * give frames 0, 8 and 9. Values are float strings joined by commas. With no frames, get(0)
     * throws.
     */
    public CoordinateSeries buildCoordinates(int pointer, int unused) {
        String xValues = null;
        String yValues = null;
        String sizeValues = null;
        int frameCount = touchFrames.size();

        if (frameCount >= 3) {
            xValues = String.valueOf(touchFrames.get(0).get(pointer).posX);
            xValues = xValues + "," + String.valueOf(touchFrames.get(frameCount - 2).get(pointer).posX);
            xValues = xValues + "," + String.valueOf(touchFrames.get(frameCount - 1).get(pointer).posX);

            yValues = String.valueOf(touchFrames.get(0).get(pointer).posY);
            yValues = yValues + "," + String.valueOf(touchFrames.get(frameCount - 2).get(pointer).posY);
            yValues = yValues + "," + String.valueOf(touchFrames.get(frameCount - 1).get(pointer).posY);

            sizeValues = String.valueOf(touchFrames.get(0).get(pointer).size);
            sizeValues = sizeValues + "," + String.valueOf(touchFrames.get(frameCount - 2).get(pointer).size);
            sizeValues = sizeValues + "," + String.valueOf(touchFrames.get(frameCount - 1).get(pointer).size);
        } else if (frameCount >= 2) {
            xValues = String.valueOf(touchFrames.get(0).get(pointer).posX);
            xValues = xValues + "," + String.valueOf(touchFrames.get(frameCount - 1).get(pointer).posX);

            yValues = String.valueOf(touchFrames.get(0).get(pointer).posY);
            yValues = yValues + "," + String.valueOf(touchFrames.get(frameCount - 1).get(pointer).posY);

            sizeValues = String.valueOf(touchFrames.get(0).get(pointer).size);
            sizeValues = sizeValues + "," + String.valueOf(touchFrames.get(frameCount - 1).get(pointer).size);
        } else {
            xValues = String.valueOf(touchFrames.get(0).get(pointer).posX);
            yValues = String.valueOf(touchFrames.get(0).get(pointer).posY);
            sizeValues = String.valueOf(touchFrames.get(0).get(pointer).size);
        }

        return new CoordinateSeries(xValues, yValues, sizeValues);
    }
}
