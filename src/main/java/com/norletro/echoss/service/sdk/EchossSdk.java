/*
 * Sets up a stamp-recognition SDK by loading per-app settings from a server or from a cached copy,
 * then exposes those settings through static getters. initialize either replays a still-valid
 * cached response or sends a signed request built by buildSignedRequest, and both paths end in
 * handleResponse. handleResponse checks that this package appears in the returned app list,
 * applies the exclusion flag, pattern types, dot-count thresholds, message override and DPI, then
 * reports onReady or onError to the listener. Most state is static and shared by every instance,
 * so appKey, language, equipType and requestUrl must hold values before initialize runs.
 */
package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.security.CryptoUtils;
import util.security.DigestUtils;
import logging.Logger;

public class EchossSdk {
    private static Context context;
    protected static boolean ready;
    protected static String equipType;
    protected static String appKey;
    protected static String language;
    /**
     * Not read by any method here; it only keeps its value of 5.
     */
    protected static int defaultLimit = 5;
    /**
     * Sent as "version" in signed requests, mixed into the check digest, and sent as "sdkVer" in
     * touch logs.
     */
    private static String sdkVersion = "060102";
    protected static String baseUrl;
    protected static String requestUrl;
    protected static String logUrl;
    /**
     * Starts empty and is replaced by the app signature hash in initialize; it is then used as the
     * AES key for the request payload.
     */
    private static String secretKey = "";
    private static EchossSdk instance;
    private static EchossListener listener;
    private static boolean excludedModel = false;
    protected static String mcc = "";
    protected static String mnc = "";
    protected static String cellId = "";
    protected static String lac = "";
    protected static String netType = "";
    protected static String basestationId = "";
    protected static String cdmaLati = "";
    protected static String cdmaLongti = "";

    protected static int patternTypeCount = 5;
    /**
     * Holds one flag per pattern type. The constructor enables index 0, and handleResponse
     * rewrites every flag when the server sends ptnTyp.
     */
    private static boolean[] patternTypes = new boolean[patternTypeCount];
    /**
     * The four dot counts below are defaults that handleResponse overwrites only with server
     * values greater than 1.
     */
    private static int touchDetectDotCount = 3;
    private static int authProcDotCount = 5;
    private static int logThreshold = 3;
    private static int effectDotCount = 3;
    private static float xDpi;
    private static float yDpi;

    private static boolean appIdMatched;
    private double latitude;
    private double longitude;

    //ko:한국어, en:영어, ja:일본어, zh:중국어, es:스페인어
    private HashMap<String, String> messages = null;
    private String equipNo = "";

    /**
     * onReady fires only after handleResponse has applied every setting. onError receives ES03,
     * ES04, 9999, a server result code, or a transport error code.
     */
    public interface EchossListener {
        void onReady();
        void onError(String strCode, String strMsg);
    }

    protected EchossSdk() {
        patternTypes[0] = true;
    }

    /**
     * Hashes the first signature that can be digested with "SHA" (SHA-1) and Base64-encodes the
     * result. The DEFAULT flag appends a line break, and that break becomes part of the key. A
     * missing package gives "". An empty signature list also gives "", because the loop never
     * runs.
     */
    protected static String getAppSignatureHash(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature s : info.signatures) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(s.toByteArray());
                    return Base64.encodeToString(md.digest(), Base64.DEFAULT);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Indexes at or beyond patternTypeCount read as disabled instead of going outside the array.
     */
    protected static boolean isPatternEnabled(int index) {
        if (index < patternTypeCount) {
            return patternTypes[index];
        }
        else {
            return false;
        }
    }

    /**
     * Replaces the shared static context on every call, even when the instance already exists.
     */
    protected static EchossSdk getInstance(Context c) {
        context = c;

        if (instance == null) {
            synchronized (EchossSdk.class) {
                instance = new EchossSdk();
            }
        }
        return instance;
    }

    private static void setSecretKey(String key) {
        Logger.log("setkey");
        secretKey = key;
    }

    protected static EchossSdk getInstance() {
        if (instance == null) {
            synchronized (EchossSdk.class) {
                instance = new EchossSdk();
            }
        }
        return instance;
    }

    /** SDK 초기화 파라미터의 AppKey 유효성을 검증하고 SDK Setting 초기화 값을 조회한다. */
    public static void initialize(final Context context, final EchossListener listener) {

        // The key must be set before buildSignedRequest runs below, because the payload is
        // encrypted with it.
        setSecretKey(getAppSignatureHash(context));

        // The context must be stored before getPref, because getPref returns "" while the context
        // is null. With "", the cache is treated as empty.
        EchossSdk.context = context;
        EchossSdk.listener = listener;

        final String cachedData = EchossSdk.getInstance().getPref(appKey + "data");
        final String cachedExpiry = EchossSdk.getInstance().getPref(appKey);

        long dExpiry = 0;
        if (cachedExpiry != null && !cachedExpiry.equals("")) {
            dExpiry = Long.parseLong(cachedExpiry);
        }
        long now = System.currentTimeMillis();

        // The cache is used without a network call only when both entries are present and the
        // expiry is not yet past. When expiry equals now, the cache still counts as valid.
        if (cachedData != null && !cachedData.equals("") && cachedExpiry != null && !cachedExpiry.equals("") && dExpiry >= now) {
            applyCachedResponse(cachedData);
        } else {

            ArrayList<AbstractMap.SimpleEntry> params = new ArrayList<AbstractMap.SimpleEntry>();
            params.add(new AbstractMap.SimpleEntry("equipNo", EchossSdk.getInstance().getEquipNo()));
            params.add(new AbstractMap.SimpleEntry("modlNm", Build.MODEL));

            JSONObject jsonObj = null;
            try {
                // The signed object carries version, s, p and c. The app key, language and device
                // type are added to it in plain form.
                jsonObj = EchossSdk.getInstance().buildSignedRequest(params);
                jsonObj.put("key", appKey);
                jsonObj.put("lang", language);
                jsonObj.put("equipTyp", equipType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.getInstance().sendRequest(context, requestUrl, jsonObj, new ApiClient.ResponseListener() {
                @Override
                public void onSuccess(JSONObject res) throws Exception {
                    String strCode = res.getString("resCd");
                    // Any result code other than "0000" falls back to the cached data when both
                    // cache entries exist, whether or not they have expired. This lets a stale
                    // cache outlive a server refusal.
                    if(!strCode.equals("0000")){
                        if(cachedData != null && !cachedData.equals("") && cachedExpiry != null && !cachedExpiry.equals("")){
                            applyCachedResponse(cachedData);
                            return;
                        }

                        if (EchossSdk.listener != null){
                            EchossSdk.listener.onError(strCode, res.getString("resMsg"));
                        }
                        return;
                    } else{

                        // A fresh response is passed with useCache false, so handleResponse stores
                        // it and restarts the expiry.
                        EchossSdk.getInstance().handleResponse(res, false);
                    }
                }


                @Override
                public void onError(String errorCode, String errorMessage) {
                    // A transport failure uses the same stale-cache fallback as a refused request.
                    if(cachedData != null && !cachedData.equals("") && cachedExpiry != null && !cachedExpiry.equals("")){
                        applyCachedResponse(cachedData);
                        return;
                    }
                    Logger.log("onError() : " + errorCode + " " + errorMessage);
                    EchossSdk.listener.onError(errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * A cached string that is not valid JSON is only logged here, so neither onReady nor onError
     * reaches the listener.
     */
    private static void applyCachedResponse(String cachedData) {

        JSONObject jo = null;
        try {

            jo = new JSONObject(cachedData);
            EchossSdk.getInstance().handleResponse(jo, true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPref(String key) {
        if(context==null) return "";
        // Both preference methods use the private "echossCache" file.
        SharedPreferences pref = context.getSharedPreferences("echossCache", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    public void putPref(String key, String val) {
        if(context==null) return;
        SharedPreferences pref = context.getSharedPreferences("echossCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, val);
        // commit writes synchronously, so a later getPref in the same process sees the value at
        // once.
        editor.commit();
    }

    /**
     * useCache true marks a replay of stored data. In that case the response is not written back,
     * so the stored expiry stays the same.
     */
    private void handleResponse(JSONObject res, boolean useCache){
        try {

            JSONObject result = res.getJSONObject("result");
            Logger.log("SB4010.action Result : "+result.toString());

            // getJSONArray throws instead of returning null when "rec" is missing. A missing list
            // therefore ends in the outer catch with code 9999.
            JSONArray recs = result.getJSONArray("rec");
            if(recs==null){
                if(listener!=null) listener.onError("ES04", getMessage("ES04"));
                return;
            }
            String cc = context.getPackageName();
            for(int i=0;i<recs.length();i++){
                String appid = recs.getJSONObject(i).getString("appId");
                // A match needs one rec entry whose appId equals this app's package name.
                if(appid!=null && appid.equals(cc)){
                    appIdMatched = true;
                    break;
                }
            }
            // appIdMatched is static and only set to true in this loop, so a match from an earlier
            // call still counts here.
            if (!appIdMatched){
                if(listener!=null) listener.onError("ES04", getMessage("ES04"));
                return;
            }

            if(result.has("excptModlYn")){
                String exceptYn = result.getString("excptModlYn");
                // An excluded device model undoes the app match and records the exclusion, so
                // isAppIdMatched and isExcludedModel both reflect the refusal.
                if(exceptYn!=null && exceptYn.equals("Y")){

                    appIdMatched = false;
                    excludedModel = true;

                    if(listener!=null) {
                        listener.onError("ES03", getMessage("ES03"));
                    }
                    return;
                }
            }
            // Each flag becomes true when its index digit appears anywhere in the string. For
            // example, "024" enables indexes 0, 2 and 4 and clears 1 and 3.
            if(result.has("ptnTyp")){
                String ptnTyp = result.getString("ptnTyp");
                for(int i=0; i<patternTypeCount; i++) {
                    patternTypes[i] = ptnTyp.indexOf(String.valueOf(i)) >= 0;
                }
            }

            if(result.has("tchDtectDotCnt") && !result.isNull("tchDtectDotCnt")){

                int tdtCnt = result.getInt("tchDtectDotCnt");
                // Only counts above 1 are taken. A server value of 0 or 1 keeps the previous
                // threshold, for example the default 3.
                if(tdtCnt>1) touchDetectDotCount = tdtCnt;
            }
            if(result.has("authProcDotCnt") && !result.isNull("authProcDotCnt")){

                int apCnt = result.getInt("authProcDotCnt");
                if(apCnt>1) authProcDotCount = apCnt;
            }
            if(result.has("logTrsmDotCnt") && !result.isNull("logTrsmDotCnt")){

                int ltCnt = result.getInt("logTrsmDotCnt");
                if(ltCnt>1) logThreshold = ltCnt;
            }
            if(result.has("efectAplyDotCnt") && !result.isNull("efectAplyDotCnt")){

                int eaCnt = result.getInt("efectAplyDotCnt");
                if(eaCnt>1) effectDotCount = eaCnt;
            }

            if(result.has("expoMsg") && !result.isNull("expoMsg")){
                String msgStr = result.getString("expoMsg");
                if(!msgStr.equals("")){
                    getMessage("ES06");
                    // A non-empty server message replaces ES06 only. The built-in language table is
                    // filled in first, so the other codes keep their messages.
                    messages.put("ES06", msgStr);
                }
            }

            // getString throws when xdpi or ydpi is absent, which sends the whole response to the
            // 9999 error path. An empty string leaves the previous DPI value unchanged.
            String xDpiStr = result.getString("xdpi");
            String yDpiStr = result.getString("ydpi");

            if(xDpiStr!=null && !xDpiStr.equals("")){

                xDpi = (float)result.getDouble("xdpi");
            }
            if(yDpiStr!=null && !yDpiStr.equals("")){

                yDpi = (float)result.getDouble("ydpi");
            }

            Logger.log("DPI : ("+xDpiStr+","+yDpiStr+")"+
                    "\n터치 인식 허용 점수 : "+touchDetectDotCount + "점 이상"+
                    "\n승인처리 점수 : "+authProcDotCount + "점 이상"+
                    "\n로그 전송 점수 : "+logThreshold + "점 이상"+
                    "\n메시지 점수 : "+effectDotCount + "점 이상"+
                    "\n전송메시지 : "+getMessage("ES06"));

            // The listener is told the SDK is ready before the cache is written, so a failure
            // while caching does not undo readiness.
            if(listener!=null) listener.onReady();

            try {

                if(!useCache){
                    // refshRate is a whole number of days. For example, "7" gives now +
                    // 7×86,400,000 = now + 604,800,000 ms. The 24L keeps the product in long
                    // arithmetic. A missing refshRate throws a JSONException that is swallowed, so
                    // nothing is cached.
                    if(result.getString("refshRate")!=null&&!result.getString("refshRate").equals("")){
                        int dt = Integer.parseInt(result.getString("refshRate"));
                        long endDt = System.currentTimeMillis() + dt*24L*60*60*1000;
                        EchossSdk.getInstance().putPref(appKey, Long.toString(endDt));
                        EchossSdk.getInstance().putPref(appKey+"data", res.toString());
                    }
                }
            }
            catch (JSONException ex){}
        } catch (Exception ex) {

            ex.printStackTrace();
            // Any failure above, including a bad number format in the cache step, is reported as
            // code 9999 with the exception text.
            listener.onError("9999", ex.getMessage());
        }
   }

    /**
     * Maps indexes 0 to 4 to language codes. Any other index, including a negative one, falls back
     * to "ko".
     */
    public static String getLanguage(int index) {
        String lang = "ko";

        if (index == 0) {
            lang = "ko";
        } else if (index == 1) {
            lang = "en";
        } else if (index == 2) {
            lang = "ja";
        } else if (index == 3) {
            lang = "zh";
        } else if (index == 4) {
            lang = "es";
        }

        return lang;
    }

    /**
     * Maps indexes 0 to 6 to region codes. Any other index falls back to "KR".
     */
    public static String getRegionCode(int index) {
        String regionCode = "KR";

        if (index == 0) {
            regionCode = "KR";
        } else if (index == 1) {
            regionCode = "TW";
        } else if (index == 2) {
            regionCode = "JP";
        } else if (index == 3) {
            regionCode = "CN";
        } else if (index == 4) {
            regionCode = "EU";
        } else if (index == 5) {
            regionCode = "APSE1";
        } else if (index == 6) {
            regionCode = "APSE2";
        }

        return regionCode;
    }

    /**
     * Builds the message table once, from the language in effect at the first call. A later change
     * of language does not rebuild it. A language outside the five listed leaves the table empty,
     * so every code returns "".
     */
    protected final String getMessage(String strCode) {
        if(messages==null) {
            messages = new HashMap<String, String>();
            if(language.equals("ko")) {
                messages.put("ES01", "네트워크 연결이 원활하지 않습니다. 3G, LTE 또는 Wifi 연결을 확인해주세요.");
                messages.put("ES02", "echoss Stamp서비스가 지원하지 않는 브라우저입니다. 이용에 불편을 드려 죄송합니다.");
                messages.put("ES03", "echoss Stamp서비스가 지원되지 않는 휴대폰 단말입니다. 이용에 불편을 드려 죄송합니다.");
                messages.put("ES04", "App ID가 올바르지 않아 SDK를 사용할 수 없습니다. 초기화를 다시 시도해 주시기 바랍니다.");
                messages.put("ES05", "SDK가 정상적으로 초기화되지 않아 SDK 사용할 수 없습니다.");
                messages.put("ES06", "정확한 승인을 위해 도장을 1초간 지그시 눌러 다시 찍어주세요.");
                messages.put("ES07", "인증 중입니다. 결과를 확인한 후 도장을 찍어주세요.");
                messages.put("ES08", "화면을 세로방향으로 돌려서 도장을 찍어주세요.");
            } else if(language.equals("en")) {
                messages.put("ES01", "No network connection found. Try again after connecting to Wi-Fi or your mobile data network.");
                messages.put("ES02", "Not supported browser. Sorry for any inconvenience.");
                messages.put("ES03", "Not supported mobile device. Sorry for any inconvenience.");
                messages.put("ES04", "App ID가 올바르지 않아 SDK를 사용할 수 없습니다. 초기화를 다시 시도해 주시기 바랍니다.");
                messages.put("ES05", "SDK is not successfully initialized for use.");
                messages.put("ES06", "Please gently press the stamp 1 second for accurate certification.");
                messages.put("ES07", "인증 중입니다. 결과를 확인한 후 도장을 찍어주세요.");
                messages.put("ES08", "Rotate the screen to display height-wise for stamping.");
            } else if(language.equals("ja")) {

                messages.put("ES01", "接続中のネットワークがありません Wi-Fiかモバイルデータを実行してからリトライしてください。");
                messages.put("ES02", "支援しないブラウザです 利用に不便をお掛けして申し訳ありません。");
                messages.put("ES03", "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。");
                messages.put("ES04", "App IDが正しくないため SDKはご利用いただけません。 初期化を実施し、再度お試しください。");
                messages.put("ES05", "SDKが正常に初期化されず、SDK使用できません。");
                messages.put("ES06", "正確な承認のために再入力が必要です 改めて押してください。");
                messages.put("ES07", "認証中です。結果を確認した後スタンプをください。");
                messages.put("ES08", "縦方向の画面でスタンプを押してください。");
            } else if(language.equals("zh")) {

                messages.put("ES01", "網路無法連線，請連上 WI-FI 或行動數據後再試一次");
                messages.put("ES02", "無法支援此瀏覽器，造成您的困擾我們深感抱歉");
                messages.put("ES03", "無法支援此裝置，造成您的困擾我們深感抱歉");
                messages.put("ES04", "無效的 App ID，請聯繫系統管理員");
                messages.put("ES05", "SDK 啟動失敗，請重新開啟 App");
                messages.put("ES06", "蓋章時請維持一秒鐘，以取得更精確的資訊");
                messages.put("ES07", "處理中，請等待結果出現後再蓋章");
                messages.put("ES08", "要蓋章時，請旋轉螢幕成為直立方向");
            } else if(language.equals("es")) {

                messages.put("ES01", "No hay conexión de red encontrada. Inténtalo de nuevo después de ser conectado a Wi-Fi o la red móvil de datos.");
                messages.put("ES02", "No es compatible con el navegador. Disculpe las molestias.");
                messages.put("ES03", "No es compatible con dispositivos móviles. Disculpe las molestias.");
                messages.put("ES04", "No se puede utilizar el servicio debido a la ID de aplicación no válido. Por favor, póngase en contacto con el administrador.");
                messages.put("ES05", "SDK no se ha inicializado correctamente para su uso. Por favor, apague y reinicie la aplicación de nuevo.");
                messages.put("ES06", "Por favor, ponga el segundo sello 1 para obtener información más precisa sello.");
                messages.put("ES07", "En curso. Por favor, puso el sello después de ver el resultado.");
                messages.put("ES08", "Girar la pantalla para mostrar la altura a gota para estampar.");
            }
        }
        // Unknown codes return "" instead of null.
        String msg = messages.get(strCode);

        return msg!= null ? msg : "";
    }

    /**
     * Joins the parameters as key=value pairs with "&" and no URL encoding. For example,
     * equipNo=abc and modlNm=X become "equipNo=abc&modlNm=X".
     */
    protected final JSONObject buildSignedRequest(ArrayList<AbstractMap.SimpleEntry> params) throws JSONException {
        String ep = "";
        String p = "";

        for (int i=0; i<params.size(); ++ i)
        {
            if(i==0) p += (params.get(i).getKey()+"="+params.get(i).getValue());
            else p += ("&" + params.get(i).getKey()+"="+params.get(i).getValue());
        }

        String v = sdkVersion;

        String s_for_k = getEquipNo();
        String timestamp = String.valueOf(System.currentTimeMillis());

        // kd is the MD5 of the timestamp followed by the device number. Its hex form is sent as
        // "s" so the server can rebuild the same key.
        byte[] kd = DigestUtils.getMd5Digest().digest((timestamp + s_for_k).getBytes());
        byte[] kd2 = DigestUtils.getMd5Digest().digest(kd);
        // this digest's result is not used
        MessageDigest kdDigest = DigestUtils.getMd5Digest();
        kdDigest.update(kd2);
        kdDigest.digest(v.getBytes());

        try {
            // The encrypted payload repeats the timestamp in front of the parameters. If
            // encryption throws, "p" is sent as an empty string.
            ep = CryptoUtils.encryptAes(timestamp + p, secretKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // "c" is the MD5 over the timestamp, the plain parameters, kd and the version, fed in that
        // order. It lets the receiver check that the decrypted payload matches.
        MessageDigest cDigest = DigestUtils.getMd5Digest();
        cDigest.update(timestamp.getBytes());
        cDigest.update(p.getBytes());
        cDigest.update(kd);
        byte[] cd = cDigest.digest(v.getBytes());
        String sKey = DigestUtils.toHexString(kd);
        String cKey = DigestUtils.toHexString(cd);

        JSONObject jo = new JSONObject();
        jo.put("version", v);
        jo.put("s", sKey);
        jo.put("p", ep);
        jo.put("c", cKey);

        return jo;
    }


    /**
     * Counts below logThreshold are dropped. With the default of 3, a count of 2 sends nothing.
     */
    protected final void sendTouchLog(int maxCount, final boolean magicFinger, final String code) {
        if (maxCount < logThreshold) return;

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The 14-character stamp is split below: the first eight characters give the date (year,
        // month, day) and the last six give the time (hour, minute, second).
        final String timestamp = dateFormat.format(System.currentTimeMillis());
        final int count = maxCount;
        Logger.log("LOG -- max Count : " + maxCount + " Magic Finger : " + magicFinger + " code : " + code);
        final EchossSdk self = this;

        try {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    JSONObject jo = new JSONObject();

                    try {
                        jo.put("key", appKey);
                        // Fills in the device identity, OS, model, touch result and the stored
                        // cell and location fields. The cell fields default to empty strings, and
                        // latitude and longitude default to 0.0.
                        jo.put("equipNo", self.getEquipNo());
                        jo.put("osTyp", "A");
                        jo.put("osVer", Build.VERSION.RELEASE);
                        jo.put("modlNm", Build.MODEL);
                        jo.put("sdkVer", sdkVersion);
                        jo.put("tchTyp", code);
                        jo.put("inputDotCnt", String.valueOf(count));
                        jo.put("mgcFgrYn", magicFinger ? "Y" : "N");
                        jo.put("tchDt", timestamp.substring(0, 8));
                        jo.put("tchTm", timestamp.substring(8, 14));
                        jo.put("netTyp", netType);

                        jo.put("mcc", mcc);
                        jo.put("mnc", mnc);
                        jo.put("lac", lac);
                        jo.put("cellId", cellId);
                        jo.put("basestationId", basestationId);
                        jo.put("cdmaLati", cdmaLati);
                        jo.put("cdmaLongti", cdmaLongti);

                        double lati = EchossSdk.getInstance(getContext()).getLatitude();
                        double longti = EchossSdk.getInstance(getContext()).getLongitude();
                        jo.put("lati", String.valueOf(lati));
                        jo.put("longti", String.valueOf(longti));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The null listener means the send result is not observed.
                    ApiClient.getInstance().sendRequest(context, logUrl, jo, null);
                }
            }).run();
        } catch (Exception ex) {
        }
    }

    /**
     * Resolves the device number once and caches it in the instance field. It first tries the
     * telephony device ID when READ_PHONE_STATE is granted, then ANDROID_ID.
     */
    protected final String getEquipNo(){
        if(equipNo.equals("")){

            if(context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if(tManager!=null&&tManager.getDeviceId()!=null){
                    equipNo = tManager.getDeviceId().trim();
                }
            }
            Logger.log("EQUIP NO - TelephonyManager : "+equipNo);
            if(equipNo.equals("")){

                equipNo = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            Logger.log("EQUIP NO - Android ID : "+equipNo);
            // That specific ANDROID_ID value, or an empty result, is replaced by a random UUID.
            // The UUID is held only in the field, so a new instance produces a different one.
            if("9774d56d682e549c".equals(equipNo) || "".equals(equipNo)) {
                equipNo = UUID.randomUUID().toString();
            }
        }
        return equipNo;
    }

    protected static boolean isExcludedModel() { return excludedModel; }
    protected static int getTouchDetectDotCount() { return touchDetectDotCount; }
    protected static int getAuthProcDotCount() { return authProcDotCount; }
    protected static int getEffectDotCount() { return effectDotCount; }
    protected static boolean isAppIdMatched() { return appIdMatched; }

    protected final double getLatitude() { return latitude; }
    protected final double getLongitude() { return longitude; }

    /**
     * Returns the context stored by initialize or by the last getInstance(Context) call, whichever
     * ran most recently.
     */
    protected static Context getContext() { return context; }
}
