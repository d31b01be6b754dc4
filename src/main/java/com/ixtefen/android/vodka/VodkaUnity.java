/*
 * Connects a native voice SDK singleton, VodkaSDK, to a Unity game. Unity calls the public static
 * methods, and they forward to VodkaSDK.getInstance(). Results and events go back as JSON strings
 * through UnityPlayer.UnitySendMessage, each addressed to a C# method named after a MsgType
 * constant. Configure must run first: it captures the Unity activity that joining, mic control and
 * log reading rely on, then initializes and logs in. After the first join result, a main-looper
 * handler polls the SDK member list every second and diffs it against the announced members to
 * produce join and leave events. A per-thread StringBuilder builds member JSON by hand, and Gson
 * serializes the other payloads.
 */
package com.ixtefen.android.vodka;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.MsgType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.ixtefen.android.vodka.utils.MicrophoneChecker;
import com.ixtefen.android.vodka.utils.ThreadUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Unity C# 回调代理
 * 使用 UnitySendMessage 将 JSON 消息直接发送到 Unity
 */
public class VodkaUnity {
    
    /**
     * Every UnitySendMessage call targets the Unity GameObject with exactly this name, so the C#
     * side needs an object named this way whose methods match the MsgType names.
     */
    private static final String SDK_UNITY_OBJECT_NAME = "VodkaHandler";
    private static final boolean LOG_UNITY_PAYLOADS = false;
    private static final boolean LOG_MEMBER_EVENTS = false;
    // 基础工具实例
    private static final Gson GSON = new Gson();

    // 当前用户 ID
    private static String currentAccountId = "";

    /**
     * A fixed success payload, resultCode 0 with an empty message, sent verbatim for speaking
     * start and stop without going through Gson.
     */
    private static final String EMPTY_SUCCESS_RESULT_JSON = "{\"message\":\"\",\"resultCode\":0}";
    private static final int JSON_BUILDER_INITIAL_CAPACITY = 256;
    /**
     * A per-thread builder that has grown past this size is dropped and replaced rather than
     * cleared. One large join list therefore cannot keep a big buffer alive in the ThreadLocal for
     * the rest of the thread's life.
     */
    private static final int MAX_RETAINED_JSON_BUILDER_CAPACITY = 4096;
    /**
     * Bound to the main looper, so every scheduled member poll runs on the main thread.
     */
    private static final Handler memberSyncHandler = new Handler(Looper.getMainLooper());
    /**
     * Members already announced to Unity. resetKnownMembers always seeds it with currentAccountId,
     * and the poller never evicts that entry, so the local user is never reported as leaving.
     */
    private static final Set<String> knownMemberIds = new LinkedHashSet<>();
    /**
     * Scratch set reused by each poll to hold the ids reported in that poll. It is cleared before
     * filling and again in a finally block, so nothing survives between polls.
     */
    private static final Set<String> currentMemberIdBuffer = new LinkedHashSet<>();
    /**
     * Maps member id to an upper-cased platform. It is filled from detail join lists and
     * member-join callbacks, and read when a later event or query has no platform of its own.
     */
    private static final Map<String, String> memberPlatforms = new LinkedHashMap<>();
    /**
     * One builder per thread, so calls on different threads never write into the same buffer.
     * obtainJsonBuilder clears it before each use.
     */
    private static final ThreadLocal<StringBuilder> jsonBuilder =
        new ThreadLocal<StringBuilder>() {
            @Override
            protected StringBuilder initialValue() {
                return new StringBuilder(JSON_BUILDER_INITIAL_CAPACITY);
            }
        };
    /**
     * Reschedules itself 1000 ms after each run while memberSyncRunning is true. Clearing the flag
     * ends the chain even if a post is already queued, because the check comes before any work.
     */
    private static final Runnable memberSyncRunnable = new Runnable() {
        @Override
        public void run() {
            if (!memberSyncRunning) {
                return;
            }
            syncCurrentMembersToUnity();
            memberSyncHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * Written only by startMemberSync and stopMemberSync. It gates both starting a second chain
     * and continuing the current one.
     */
    private static boolean memberSyncRunning;

    /**
     * 静默登录，设置类型和业务ID
     * @param appId 应用ID
     * @param appKey 应用密钥
     * @param appUserId 用户ID
     * @param config Vodka配置
     */
    public static void Configure(String appId,
                                 String appKey,
                                 String appUserId,
                                 VodkaConfig config) {
        // Stored in the public static gameActivity field. JoinChannel, MicControl,
        // CheckAndJoinChannel and GetSdkLogContent all use it later.
        gameActivity = UnityPlayer.currentActivity;
        if (gameActivity == null) {
            Timber.e("VodkaUnity.init: gameActivity is null");
            // Without an activity, the SDK is neither initialized nor logged in. The failure
            // reaches Unity as OnConfigResult with the INTERNAL_ERROR code.
            sendToGame(MsgType.OnConfigResult, new BaseResult(ErrorCode.INTERNAL_ERROR.getCode(), "Game activity is null"));
            return;
        }

        Timber.i("VodkaUnity Configure: appKey=%s, accountId=%s", appId, appUserId);
        // A null id is stored as an empty string, so later memberId.equals(currentAccountId)
        // checks always compare against a non-null value.
        currentAccountId = appUserId != null ? appUserId : "";
        // Runs after currentAccountId is updated, so the member set is reseeded with the new
        // account rather than the previous one. Like the poller, it runs on the main looper.
        ThreadUtil.runOnMainThread(VodkaUnity::resetKnownMembers);
        // init runs before login. The login callback's code and message go to Unity unchanged as
        // the OnConfigResult payload.
        VodkaSDK.getInstance().init(gameActivity, config);
        VodkaSDK.getInstance().login(appUserId, (code, message) -> {
            sendToGame(MsgType.OnConfigResult, new BaseResult(code, message));
        });
    }

    /**
     * 返回当前频道 ID，为空时返回空字符串。
     */
    private static String getCurrentChannelId() {
        // Null from the SDK becomes "", so the channelId fields in outgoing JSON are always quoted
        // strings.
        String channelId = VodkaSDK.getInstance().getCurrentChannelId();
        return channelId == null ? "" : channelId;
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String nonNullString(String value) {
        return value == null ? "" : value;
    }

    /** 平台名统一转为大写，空值返回 null。 */
    private static String normalizePlatform(String platform) {
        // Locale.ROOT makes the upper-casing independent of the device language, so "ios" always
        // becomes "IOS". An empty or null platform becomes null, which later tells callers to omit
        // the platform key.
        return isNullOrEmpty(platform) ? null : platform.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns this thread's builder, emptied and with at least requiredCapacity. If the retained
     * builder exceeds 4096 chars, a fresh one of max(256, requiredCapacity) replaces it. For
     * example, after a builder grew to 5000, a call with 128 stores a new 256-capacity builder.
     * The caller must call toString before the next obtain on the same thread, because the same
     * instance is handed out again.
     */
    private static StringBuilder obtainJsonBuilder(int requiredCapacity) {
        StringBuilder builder = jsonBuilder.get();
        if (builder.capacity() > MAX_RETAINED_JSON_BUILDER_CAPACITY) {
            builder = new StringBuilder(Math.max(JSON_BUILDER_INITIAL_CAPACITY, requiredCapacity));
            jsonBuilder.set(builder);
            return builder;
        }
        builder.setLength(0);
        if (builder.capacity() < requiredCapacity) {
            builder.ensureCapacity(requiredCapacity);
        }
        return builder;
    }

    private static void appendJsonString(StringBuilder builder, String value) {
        if (value == null) {
            builder.append("null");
            return;
        }
        builder.append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (ch < 0x20) {
                        builder.append("\\u");
                        String hex = Integer.toHexString(ch);
                        for (int padding = hex.length(); padding < 4; padding++) {
                            builder.append('0');
                        }
                        builder.append(hex);
                    } else {
                        builder.append(ch);
                    }
            }
        }
        builder.append('"');
    }

    /**
     * Writes one member object. For ("u1", "PC") it writes {"memberID":"u1","platform":"PC"}. For
     * ("u1", null) or an empty platform, the platform key is left out: {"memberID":"u1"}. A null
     * id is written as "".
     */
    private static void appendUnityMemberRow(StringBuilder builder, String memberId, String platform) {
        builder.append("{\"memberID\":");
        appendJsonString(builder, nonNullString(memberId));
        if (!isNullOrEmpty(platform)) {
            builder.append(",\"platform\":");
            appendJsonString(builder, platform);
        }
        builder.append('}');
    }

    /**
     * Empty and null ids are ignored, so the known set never holds an empty id.
     */
    private static void rememberMemberId(String memberId) {
        if (!isNullOrEmpty(memberId)) {
            knownMemberIds.add(memberId);
        }
    }

    /**
     * An empty platform is skipped and never overwrites a platform already cached for that member.
     */
    private static void rememberMemberPlatform(String memberId, String platform) {
        if (isNullOrEmpty(memberId) || isNullOrEmpty(platform)) {
            return;
        }
        memberPlatforms.put(memberId, normalizePlatform(platform));
    }

    /**
     * Clears both member caches, then re-adds only the local account. The next poll therefore
     * treats everyone else as new.
     */
    private static void resetKnownMembers() {
        knownMemberIds.clear();
        memberPlatforms.clear();
        rememberMemberId(currentAccountId);
    }

    /**
     * Calling it again while running does nothing. removeCallbacks before posting leaves at most
     * one pending run, and the first poll happens one second after the start.
     */
    private static void startMemberSync() {
        if (memberSyncRunning) {
            return;
        }
        memberSyncRunning = true;
        memberSyncHandler.removeCallbacks(memberSyncRunnable);
        memberSyncHandler.postDelayed(memberSyncRunnable, 1000L);
    }

    /**
     * Clears the flag, drops any queued poll and resets the member caches, so a later join starts
     * over from the local account alone.
     */
    private static void stopMemberSync() {
        memberSyncRunning = false;
        memberSyncHandler.removeCallbacks(memberSyncRunnable);
        resetKnownMembers();
    }

    /**
     * Diffs the SDK member list against knownMemberIds. For example, known {me, a, b} and current
     * [me, b, c] send a JOIN for c. Then a is removed from both caches and a LEAVE is sent for a,
     * while me is always kept. A null list changes nothing. An empty list makes every known member
     * except the local account leave.
     */
    private static void syncCurrentMembersToUnity() {
        try {
            List<String> currentMemberIds = VodkaSDK.getInstance().getCurrentMemberIds();
            if (currentMemberIds == null) {
                return;
            }

            currentMemberIdBuffer.clear();
            for (String memberId : currentMemberIds) {
                    if (isNullOrEmpty(memberId)) {
                        continue;
                    }
                    currentMemberIdBuffer.add(memberId);
                    if (!knownMemberIds.contains(memberId)) {
                        // The platform is passed as null here, so this join event has no platform
                        // field and the cached platform entry is left untouched.
                        sendMemberJoinToUnity(memberId, null);
                    }
                }

            // Removes through the iterator so the set can shrink while it is being walked.
            Iterator<String> iterator = knownMemberIds.iterator();
            while (iterator.hasNext()) {
                String memberId = iterator.next();
                if (memberId.equals(currentAccountId) || currentMemberIdBuffer.contains(memberId)) {
                    continue;
                }
                iterator.remove();
                memberPlatforms.remove(memberId);
                sendMemberLeaveToUnity(memberId);
            }
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity syncCurrentMembersToUnity failed");
        } finally {
            currentMemberIdBuffer.clear();
        }
    }

    /**
     * Opens a join result with resultCode fixed at 0 and channelInfo filled in, then leaves the
     * members array open. Every caller must close it with "]}".
     */
    private static void appendJoinResultPrefix(StringBuilder builder, String channelId) {
        builder.append("{\"resultCode\":").append(0)
            .append(",\"message\":\"\",\"channelInfo\":{\"channelID\":");
        appendJsonString(builder, nonNullString(channelId));
        builder.append("},\"members\":[");
    }

    /**
     * Builds OnJoinResult from plain ids. Capacity is estimated as 128 plus 64 per member, so 10
     * members start at 768. Platforms come from the cache. Each id is recorded as known, so the
     * first poll does not announce these members again.
     */
    private static void sendJoinSuccessToUnity(String channelId, List<String> memberIds) {
        StringBuilder builder = obtainJsonBuilder(128 + (memberIds != null ? memberIds.size() : 0) * 64);
        appendJoinResultPrefix(builder, channelId);
        boolean first = true;
        if (memberIds != null) {
            for (String memberId : memberIds) {
                String targetMemberId = nonNullString(memberId);
                String platform = memberPlatforms.get(targetMemberId);
                rememberMemberId(targetMemberId);
                if (!first) {
                    builder.append(',');
                }
                appendUnityMemberRow(builder, targetMemberId, platform);
                first = false;
            }
        }
        builder.append("]}");
        sendJsonToGame(MsgType.OnJoinResult, builder.toString());
    }

    /**
     * Same as the plain-id version, but estimates 80 chars per member and takes each platform from
     * the account info. Platforms are normalized and cached for later events. A null entry
     * produces a row with an empty memberID, and that empty id is not remembered.
     */
    private static void sendJoinSuccessDetailToUnity(String channelId, List<VoiceAccountInfo> voiceAccountInfos) {
        StringBuilder builder = obtainJsonBuilder(128 + (voiceAccountInfos != null ? voiceAccountInfos.size() : 0) * 80);
        appendJoinResultPrefix(builder, channelId);
        boolean first = true;
        if (voiceAccountInfos != null) {
            for (VoiceAccountInfo voiceAccountInfo : voiceAccountInfos) {
                String accountId = voiceAccountInfo != null ? nonNullString(voiceAccountInfo.getAccountId()) : "";
                String platform = voiceAccountInfo != null ? normalizePlatform(voiceAccountInfo.getPlatform()) : null;
                rememberMemberId(accountId);
                rememberMemberPlatform(accountId, platform);
                if (!first) {
                    builder.append(',');
                }
                appendUnityMemberRow(builder, accountId, platform);
                first = false;
            }
        }
        builder.append("]}");
        sendJsonToGame(MsgType.OnJoinResult, builder.toString());
    }

    /**
     * Used for success callbacks after the first one: each member becomes a separate
     * OnMemberChange JOIN with its cached platform. The local account is skipped.
     */
    private static void sendMemberJoinsToUnity(List<String> memberIds) {
        if (memberIds == null) {
            return;
        }
        for (String memberId : memberIds) {
            // A null id can never equal currentAccountId, so it is still sent, and its memberID
            // comes out as "".
            if (memberId == null || !memberId.equals(currentAccountId)) {
                sendMemberJoinToUnity(memberId, memberPlatforms.get(nonNullString(memberId)));
            }
        }
    }

    /**
     * Detail variant: null entries are skipped and the raw platform is passed on for
     * sendMemberJoinToUnity to normalize. The local account is excluded the same way.
     */
    private static void sendMemberJoinDetailsToUnity(List<VoiceAccountInfo> voiceAccountInfos) {
        if (voiceAccountInfos == null) {
            return;
        }
        for (VoiceAccountInfo voiceAccountInfo : voiceAccountInfos) {
            if (voiceAccountInfo == null) {
                continue;
            }
            String memberId = voiceAccountInfo.getAccountId();
            if (memberId == null || !memberId.equals(currentAccountId)) {
                sendMemberJoinToUnity(memberId, voiceAccountInfo.getPlatform());
            }
        }
    }

    /**
     * Records the id and platform before sending, so the next poll sees the member as known and
     * sends no duplicate join. The event carries the SDK's current channel id.
     */
    private static void sendMemberJoinToUnity(String memberId,
                                              String platform) {
        String targetMemberId = nonNullString(memberId);
        String normalizedPlatform = normalizePlatform(platform);
        rememberMemberId(targetMemberId);
        rememberMemberPlatform(targetMemberId, normalizedPlatform);
        sendMemberEventToUnity(getCurrentChannelId(), targetMemberId, normalizedPlatform, MemberEventType.JOIN.getValue());
    }

    /**
     * Sends a LEAVE without a platform. It does not touch the caches; callers remove the member
     * themselves.
     */
    private static void sendMemberLeaveToUnity(String memberId) {
        sendMemberEventToUnity(getCurrentChannelId(), memberId, null, MemberEventType.LEAVE.getValue());
    }

    /**
     * Produces {"channelID":"c1","member":{"memberID":"u1","platform":"PC"},"eventType":N}, where
     * N is the MemberEventType value passed in as status.
     */
    private static void sendMemberEventToUnity(String channelId,
                                               String memberId,
                                               String platform,
                                               int status) {
        // 直接构造 JSON
        StringBuilder builder = obtainJsonBuilder(128);
        builder.append("{\"channelID\":");
        appendJsonString(builder, nonNullString(channelId));
        builder.append(",\"member\":");
        appendUnityMemberRow(builder, memberId, platform);
        builder.append(",\"eventType\":").append(status).append('}');
        sendJsonToGame(MsgType.OnMemberChange, builder.toString());
    }

    /**
     * 加入频道，使用 SIMPLE 频道环境类型。
     *
     * @param channelId 频道ID
     */
    public static void JoinChannel(String channelId) {
        // Environment type 0 maps to SIMPLE.
        JoinChannel(channelId, 0);
    }

    /**
     * 加入频道，并指定频道环境类型。
     *
     * @param channelId 频道ID
     * @param channelEnvType 1 表示 COMPLEX 频道，其他值表示 SIMPLE 频道。
     */
    public static void JoinChannel(String channelId, int channelEnvType) {
        // Configure must have stored an activity. Otherwise the failure goes back as OnJoinResult
        // with INTERNAL_ERROR and nothing is joined.
        if (gameActivity == null) {
            Timber.e("VodkaUnity JoinChannel: gameActivity is null, please call Configure first");
            sendToGame(MsgType.OnJoinResult, new BaseResult(ErrorCode.INTERNAL_ERROR.getCode(), "Game activity is null, please call Configure first"));
            return;
        }

        Timber.i(
            "VodkaUnity JoinChannel: microphone usable=%s, channelEnvType=%s",
            MicrophoneChecker.isMicrophoneAvailable(gameActivity),
            channelEnvTypeName(channelEnvType)
        );

        // A new callback is made for every join, so joinResultSent covers this join attempt only.
        ChannelCallback callback = new ChannelCallback() {
            // The first join success sends the full OnJoinResult and starts polling. Any later
            // success callback is turned into individual member JOIN events.
            private boolean joinResultSent;

            private void sendJoinResult(String channelId, List<String> memberIds) {
                if (!joinResultSent) {
                    joinResultSent = true;
                    sendJoinSuccessToUnity(channelId, memberIds);
                    startMemberSync();
                    return;
                }
                sendMemberJoinsToUnity(memberIds);
            }

            private void sendJoinResultDetail(String channelId, List<VoiceAccountInfo> voiceAccountInfos) {
                if (!joinResultSent) {
                    joinResultSent = true;
                    sendJoinSuccessDetailToUnity(channelId, voiceAccountInfos);
                    startMemberSync();
                    return;
                }
                sendMemberJoinDetailsToUnity(voiceAccountInfos);
            }

            @Override
            public void onJoinSuccess(String channelId, List<String> memberIds) {
                sendJoinResult(channelId, memberIds);
            }

            @Override
            public void onJoinSuccessDetail(String channelId, List<VoiceAccountInfo> voiceAccountInfos) {
                sendJoinResultDetail(channelId, voiceAccountInfos);
            }

            @Override
            public void onJoinFailed(int error, String message) {
                // A failed join stops polling and resets the member caches before OnJoinResult
                // carries the error code and message.
                stopMemberSync();
                sendToGame(MsgType.OnJoinResult, new BaseResult(error, message));
            }

            @Override
            public void onKickoff(int reason, String message) {
                stopMemberSync();
                sendToGame(MsgType.OnKickoff, new BaseResult(reason, message));
            }

            @Override
            public void onMemberJoin(String memberId, String platform) {
                sendMemberJoinToUnity(memberId, platform);
            }

            @Override
            public void onMemberEvent(String memberId, MemberEventType status) {
                // Null statuses are dropped, and JOIN is skipped because onMemberJoin already
                // announced it with its platform.
                if (status == null) {
                    return;
                }
                // JOIN is already sent from onMemberJoin.
                if (status == MemberEventType.JOIN) {
                    return;
                }
                // Only LEAVE carries the current channel id. Every other non-JOIN status goes out
                // with an empty channelId.
                String channelId = "";
                if (status == MemberEventType.LEAVE) {
                    channelId = getCurrentChannelId();
                    // Dropping the member here means the next poll will not send a second LEAVE
                    // for it.
                    knownMemberIds.remove(memberId);
                    memberPlatforms.remove(memberId);
                }
                sendMemberEventToUnity(channelId, memberId, null, status.getValue());
            }

            @Override
            public void onStartReconnect() {
                // Reconnect start is always reported with code 0.
                sendToGame(MsgType.OnStartReconnect, new BaseResult(0, "Start Reconnect"));
            }

            @Override
            public void onReconnectResult(ReconnectResult result) {
                // The SDK's ReconnectResult is serialized by Gson as it is.
                sendToGame(MsgType.OnReconnectResult, result);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Timber.e("VodkaUnity Error occurred: %s, message: %s", errorCode, errorMsg);
                sendToGame(MsgType.OnChannelError, new BaseResult(errorCode, errorMsg));
            }

            @Override
            public void onSpeakingStart() {
                sendJsonToGame(MsgType.OnSpeakingStart, EMPTY_SUCCESS_RESULT_JSON);
            }

            @Override
            public void onSpeakingStop() {
                sendJsonToGame(MsgType.OnSpeakingStop, EMPTY_SUCCESS_RESULT_JSON);
            }

            @Override
            public void onLeaveChannel(String channelId) {
                // Polling stops before the event is sent. The channel id is passed to Gson as a
                // String, so Unity receives it as a quoted JSON string: room1 arrives as "room1"
                // with the quotes.
                stopMemberSync();
                sendToGame(MsgType.OnLeaveChannel, channelId);
            }

            @Override
            public void OnPauseResult(BaseResult result) {
                sendToGame(MsgType.OnChannelPauseResult, result);
            }

            @Override
            public void OnResumeResult(BaseResult result) {
                sendToGame(MsgType.OnChannelResumeResult, result);
            }
        };

        // The channel type is always SFU; only the environment type varies.
        VodkaSDK.getInstance().joinRoom(channelId, ChannelType.SFU, channelEnvTypeValue(channelEnvType), callback);
    }

    /**
     * Only 1 selects COMPLEX. Any other value, such as 0, 2 or -1, selects SIMPLE.
     */
    private static ChannelEnvType channelEnvTypeValue(int channelEnvType) {
        return channelEnvType == 1 ? ChannelEnvType.COMPLEX : ChannelEnvType.SIMPLE;
    }

    private static String channelEnvTypeName(int channelEnvType) {
        return channelEnvType == 1 ? "COMPLEX" : "SIMPLE";
    }

    /**
     * With RECORD_AUDIO already granted, this joins with the SIMPLE environment. Otherwise it only
     * requests the permission and returns without joining. Nothing here joins after the user
     * answers: the answer goes to the activity's permission-result callback under
     * PERMISSION_REQUEST_CODE. It uses gameActivity, which Configure sets.
     */
    public static void CheckAndJoinChannel(String channelId) {
        // Without an activity, JoinChannel answers OnJoinResult with INTERNAL_ERROR.
        if (gameActivity == null) {
            JoinChannel(channelId);
            return;
        }
        // 检查麦克风权限
        int permission = ContextCompat.checkSelfPermission(gameActivity, Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 权限未授予,请求权限
            ActivityCompat.requestPermissions(
                    gameActivity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST_CODE
            );
        } else {
            // 已有权限,加入频道
            JoinChannel(channelId);
        }
    }

    /**
     * Request code passed with both RECORD_AUDIO requests, so a permission-result handler can
     * match these requests by it.
     */
    public static final int PERMISSION_REQUEST_CODE = 198;
    /**
     * Set by Configure from UnityPlayer.currentActivity. It stays null until then, and several
     * entry points check it before doing anything.
     */
    public static Activity gameActivity;


    /**
     * 设置播放音量
     * @param value 音量值
     */
    public static void SetPlayVolume(float value) {
        Timber.d("VodkaUnity setPlayVolume: volume=%s", value);
        // Passed to the SDK with no range check here.
        VodkaSDK.getInstance().setPlayVolume(value);
    }

    /**
     * 设置用户音量
     * @param memberId 成员ID
     * @param value 音量值
     */
    public static void SetUserVolume(String memberId, float value) {
        Timber.d("VodkaUnity setUserVolume: userId=%s, volume=%s", memberId, value);
        // A null or empty id is only logged; the SDK is not called and Unity gets no message.
        if (memberId == null || memberId.isEmpty()) {
            Timber.e("VodkaUnity setUserVolume: userId is null or empty, skipping call");
            return;
        }
        VodkaSDK.getInstance().setUserVolume(memberId, value);
    }
    /**
     * 暂停频道
     * @return SDK 返回值
     */
    public static int pauseChannel() {
        Timber.d("VodkaUnity pauseChannel");
        // Returns the SDK's value directly. The channel callback separately forwards OnPauseResult
        // to Unity as OnChannelPauseResult.
        return VodkaSDK.getInstance().pauseChannel();
    }
    
    /**
     * 恢复频道
     * @return SDK 返回值
     */
    public static int resumeChannel() {
        Timber.d("VodkaUnity resumeChannel");
        return VodkaSDK.getInstance().resumeChannel();
    }

    /**
     * 判断麦克风是否开启
     * @return 麦克风状态
     */
    public static boolean isMicrophoneEnabled() {
        // Reports the SDK's mic state, not whether the app has the RECORD_AUDIO permission.
        boolean result = VodkaSDK.getInstance().isMicrophoneEnabled();
        Timber.d("VodkaUnity isMicrophoneEnabled: %s", result);
        return result;
    }

    /**
     * 判断扬声器是否开启
     * @return 扬声器状态
     */
    public static boolean isSpeakerphoneOn() {
        boolean result = VodkaSDK.getInstance().isSpeakerphoneOn();
        Timber.d("VodkaUnity isSpeakerphoneOn: %s", result);
        return result;
    }

    /**
     * 获取SDK版本号
     * @return SDK版本号
     */
    public static String GetSdkVersion() {
        String version = VodkaSDK.getInstance().getSdkVersion();
        // A null version becomes "" for Unity.
        return version != null ? version : "";
    }


    /**
     * 控制麦克风
     * @param act 是否启用麦克风
     */
    public static void MicControl(boolean act) {
        // Without an activity, this returns after logging and sends nothing to Unity.
        if (gameActivity == null) {
            Timber.e("VodkaUnity MicControl: gameActivity is null, please call Configure first");
            return;
        }
        
        // 如果要开启麦克风,先检查权限
        if (act) {
            // 检查RECORD_AUDIO权限
            int hasPermission = ContextCompat.checkSelfPermission(gameActivity, Manifest.permission.RECORD_AUDIO);
            // Enabling without the permission only requests it, and the mic state stays unchanged.
            // Disabling never checks the permission.
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // 权限未授予,请求权限
                ActivityCompat.requestPermissions(gameActivity, 
                    new String[]{Manifest.permission.RECORD_AUDIO}, 
                    PERMISSION_REQUEST_CODE);
            Timber.e("VodkaUnity MicControl: RECORD_AUDIO permission not granted, requested permission");
                return;
            }
        }
        
        Timber.i("VodkaUnity MicControl: microphone usable=%s, enable=%s",
            MicrophoneChecker.isMicrophoneAvailable(gameActivity), act);
        // Logs the SDK state both before and after, so the requested and the actual mic state can
        // be compared.
        VodkaSDK.getInstance().micControl(act);
        Timber.i("VodkaUnity MicControl: sdk microphone enabled=%s", VodkaSDK.getInstance().isMicrophoneEnabled());
    }

    /**
     * 控制扬声器
     * @param act 是否启用扬声器
     */
    public static void SpeakerControl(boolean act) {
        Timber.d("VodkaUnity SpeakerControl: enable=%s", act);
        VodkaSDK.getInstance().setSpeakerphoneOn(act);
    }

    /**
     * 离开频道
     */
    public static void LeaveChannel() {
        Timber.d("VodkaUnity LeaveChannel");
        // Polling stops on the main looper, where it runs, ahead of the leave's callbacks, so no
        // poll runs against a channel being left. onLeaveChannel may call stopMemberSync again,
        // which only repeats the reset.
        ThreadUtil.runOnMainThread(VodkaUnity::stopMemberSync);
        VodkaSDK.getInstance().leaveRoom();
    }

    /**
     * 设置静音状态
     * @param enabled 是否静音
     * @param accountIds 成员ID列表
     */
    public static void MuteOther(boolean enabled, String[] accountIds) {
        Timber.d("VodkaUnity MuteUser: mute=%s, userIds=%s", enabled, Arrays.toString(accountIds));
        // enabled true mutes the listed ids. The SDK callback's outcome comes back as
        // OnMuteUserResult, listing the same ids and the requested mute flag.
        VodkaSDK.getInstance().muteUser(
            Arrays.asList(accountIds),
            enabled,
            (success, message) -> sendMuteUserResultToUnity(
                success,
                message,
                enabled,
                Arrays.asList(accountIds)
            )
        );
    }

    private static void sendMuteUserResultToUnity(boolean success, String message, boolean isMute, List<String> accountIds) {
        MuteUserUnityPayload payload = new MuteUserUnityPayload();
        // Success maps to the SUCCESS code and any failure to TCP_MESSAGE_SEND_FAILED. A null
        // message is sent as "".
        payload.resultCode = success ? ErrorCode.SUCCESS.getCode() : ErrorCode.TCP_MESSAGE_SEND_FAILED.getCode();
        payload.message = message == null ? "" : message;
        payload.isMute = isMute;
        payload.userIds = accountIds;
        sendToGame(MsgType.OnMuteUserResult, payload);
    }

    /**
     * 上报多个用户
     * @param accountIds 成员ID列表
     */
    public static void ReportUser(String[] accountIds) {
        Timber.d("VodkaUnity ReportUser: userIds=%s", Arrays.toString(accountIds));
        VodkaSDK.getInstance().reportUser(Arrays.asList(accountIds));
    }

    /**
     * 上报用户
     * @param accountId 成员ID
     */
    public static void Report(String accountId) {
        Timber.d("VodkaUnity Report: userId=%s", accountId);
        // Wraps the single id in a list for the shared report call. A null id is passed through as
        // a list element.
        List<String> accountIds = new ArrayList<>();
        accountIds.add(accountId);
        VodkaSDK.getInstance().reportUser(accountIds);
    }

    /**
     * 设置接收者
     * @param isAll 是否全部
     * @param uids 成员ID列表
     */
    public static void SetVoiceReceivers(boolean isAll, String[] uids) {
        Timber.d("VodkaUnity setReceivers: isAll=%s, userIds=%s", isAll, Arrays.toString(uids));
        // The SDK takes the id list first and the isAll flag second.
        VodkaSDK.getInstance().setVoiceReceivers(Arrays.asList(uids), isAll);
    }

    /**
     * 设置静音时释放麦克风权限
     * @param enabled 是否启用
     */
    public static void SetReleaseMicWhenMute(boolean enabled) {
        Timber.d("VodkaUnity SetReleaseMicWhenMute: enabled=%s", enabled);
        VodkaSDK.getInstance().setReleaseMicWhenMute(enabled);
    }

    /**
     * 获取算法信息
     * @return 算法信息
     */
    public static String GetAlgorithmInfo() {
        // Builds readable text from SDK getters followed by the SDK's own algorithm info. Any
        // exception becomes "Error: " plus the exception message instead of propagating to the
        // caller.
        try {
            VodkaSDK sdk = VodkaSDK.getInstance();
            StringBuilder builder = new StringBuilder();
            builder.append("=== Vodka Algorithm Info ===\n");
            builder.append("Mic Enabled: ").append(sdk.isMicrophoneEnabled()).append("\n");
            builder.append("Speaker On: ").append(sdk.isSpeakerphoneOn()).append("\n");
            builder.append("Channel ID: ").append(getCurrentChannelId()).append("\n");
            builder.append("SDK Version: ").append(GetSdkVersion()).append("\n");
            builder.append("PCM Dump Enabled: ").append(sdk.isPcmDumpEnable()).append("\n");
            builder.append("PCM Dump Exist: ").append(sdk.isPcmDumpFilesExist()).append("\n");
            builder.append("Voice Server IP: ").append(sdk.getVoiceServerIp()).append("\n");
            builder.append("Voice Server Port: ").append(sdk.getVoiceServerPort()).append("\n\n");

            builder.append("=== SDK Algorithm Info ===\n");
            String sdkInfo = sdk.getAlgorithmInfo();
            // An empty or null SDK report is replaced with a hint to call again after init or
            // join.
            if (sdkInfo == null || sdkInfo.isEmpty()) {
                sdkInfo = "Algorithm info is empty. Please call after SDK init/join.";
            }
            builder.append(sdkInfo);

            String result = builder.toString();
            Timber.i("VodkaUnity GetAlgorithmInfo: %s", result);
            return result;
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity GetAlgorithmInfo failed");
            return "Error: " + e.getMessage();
        }
    }

    /**
     * 获取是否开启 PCM dump
     * @return 是否开启 PCM dump
     */
    public static boolean isPcmDumpEnabled() {
        // Any exception is logged and reported as false.
        try {
            return VodkaSDK.getInstance().isPcmDumpEnable();
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity isPcmDumpEnabled failed");
            return false;
        }
    }

    /**
     * 获取 PCM dump 文件是否存在
     * @return PCM dump 文件是否存在
     */
    public static boolean isPcmDumpFilesExist() {
        try {
            return VodkaSDK.getInstance().isPcmDumpFilesExist();
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity isPcmDumpFilesExist failed");
            return false;
        }
    }

    /**
     * 删除 PCM dump 文件
     * @return 删除结果
     */
    public static boolean deletePcmDumpFiles() {
        try {
            return VodkaSDK.getInstance().deletePcmDumpFiles();
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity deletePcmDumpFiles failed");
            return false;
        }
    }

    /**
     * Starts uploading PCM dump files through the SDK; upload status is forwarded to Unity.
     */
    public static boolean uploadPcmDumpFiles() {
        try {
            // Each status the SDK reports is forwarded to Unity under OnPcmDumpUploadStatus.
            boolean started = VodkaSDK.getInstance().uploadPcmDumpFiles(new PcmDumpUploadCallback() {
                @Override
                public void onStatus(Status status, String message) {
                    sendPcmDumpUploadStatusToUnity(status, message);
                }
            });
            // A false return is only logged; the outcome is expected to arrive through the status
            // callback.
            if (!started) {
                Timber.w("VodkaUnity uploadPcmDumpFiles did not start; waiting for SDK status callback");
            }
            return started;
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity uploadPcmDumpFiles failed");
            // If starting the upload throws, Unity still gets a FAILED status, with the exception
            // message, before false is returned.
            sendPcmDumpUploadStatusToUnity(PcmDumpUploadCallback.Status.FAILED, e.getMessage());
            return false;
        }
    }

    /**
     * Cancels a pending PCM dump upload request.
     */
    public static boolean cancelPcmDumpUploadFiles() {
        try {
            return VodkaSDK.getInstance().cancelPcmDumpUploadFiles();
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity cancelPcmDumpUploadFiles failed");
            return false;
        }
    }

    private static void sendPcmDumpUploadStatusToUnity(PcmDumpUploadCallback.Status status, String message) {
        PcmDumpUploadUnityPayload payload = new PcmDumpUploadUnityPayload();
        // A null status is reported as FAILED, and the enum constant name becomes the status
        // string.
        payload.status = (status != null ? status : PcmDumpUploadCallback.Status.FAILED).name();
        payload.message = message == null ? "" : message;
        // The Unity method name here is a literal rather than a MsgType name.
        sendToUnity("OnPcmDumpUploadStatus", payload);
    }

    /**
     * 获取语音服务器IP
     * @return 语音服务器IP
     */
    public static String GetVoiceServerIp() {
        try {
            VodkaSDK sdk = VodkaSDK.getInstance();
            return sdk.getVoiceServerIp();
        } catch (Exception e) {
            // Any exception yields null for Unity.
            return null;
        }
    }

    /**
     * 获取语音服务器端口
     * @return 语音服务器端口
     */
    public static int GetVoiceServerPort() {
        // Unlike the IP getter, exceptions are not caught here and reach the caller.
        VodkaSDK sdk = VodkaSDK.getInstance();
        return sdk.getVoiceServerPort();
    }

    /**
     * 获取平均流量统计
     * @return 平均流量统计
     */
    public static Object getAverageTrafficStats() {
        try {
            // Returns whatever object the SDK gives, or null if the call throws.
            return VodkaSDK.getInstance().getAverageTrafficStats();
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity getAverageTrafficStats failed");
            return null;
        }
    }

    /**
     * Returns current member ids, one per line.
     * Empty string means the call failed or the channel is empty.
     */
    public static String GetCurrentMemberIds() {
        try {
            List<String> memberIds = VodkaSDK.getInstance().getCurrentMemberIds();
            // A null or empty list gives "", the same result as a failed call.
            if (memberIds == null || memberIds.isEmpty()) {
                Timber.i("VodkaUnity GetCurrentMemberIds: empty");
                return "";
            }

            StringBuilder builder = new StringBuilder();
            for (String memberId : memberIds) {
                if (isNullOrEmpty(memberId)) {
                    continue;
                }
                // The newline goes only between entries. For example, [a, null, b] becomes "a\nb"
                // with no trailing newline.
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(memberId);
            }
            String memberString = builder.toString();
            Timber.i("VodkaUnity GetCurrentMemberIds: %s", memberString.replace('\n', ','));
            return memberString;
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity GetCurrentMemberIds failed");
            return "";
        }
    }

    /**
     * Returns memberId<TAB>platform rows, one per line.
     * platform is empty when no platform is known for that member.
     */
    public static String GetCurrentMemberInfos() {
        try {
            List<String> memberIds = VodkaSDK.getInstance().getCurrentMemberIds();
            if (memberIds == null || memberIds.isEmpty()) {
                Timber.i("VodkaUnity GetCurrentMemberInfos: empty");
                return "";
            }

            StringBuilder builder = new StringBuilder();
            for (String memberId : memberIds) {
                if (isNullOrEmpty(memberId)) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                // The platform comes from the cache, so a member with no known platform yields a
                // row ending in a tab, such as "a\t".
                String platform = memberPlatforms.get(memberId);
                builder.append(memberId)
                    .append('\t')
                    .append(platform != null ? platform : "");
            }
            String memberString = builder.toString();
            Timber.i("VodkaUnity GetCurrentMemberInfos: %s", memberString.replace('\n', ','));
            return memberString;
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity GetCurrentMemberInfos failed");
            return "";
        }
    }

    /**
     * 获取 JoinRoom 流程中的实际生效参数摘要。
     * 返回 key,value 平铺数组。
     */
    public static String[] GetEffectiveJoinRoomParams() {
        try {
            Map<String, String> params = VodkaSDK.getInstance().getEffectiveJoinRoomParams();
            if (params == null || params.isEmpty()) {
                return new String[0];
            }

            // Flattens the map into alternating keys and values. For example, {k1=v1, k2=v2}
            // becomes [k1, v1, k2, v2], in the map's iteration order.
            String[] result = new String[params.size() * 2];
            int index = 0;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                result[index++] = entry.getKey();
                result[index++] = entry.getValue();
            }
            return result;
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity GetEffectiveJoinRoomParams failed");
            return new String[0];
        }
    }

    /**
     * 获取 SDK 日志内容
     * 返回 vodka_sdk.log 的最后 maxLines 行内容
     */
    public static String GetSdkLogContent(int maxLines) {
        // Looks for vodka_sdk.log first under the external files directory, then under internal
        // files. If neither has it, returns a file-tree listing for diagnosis. Otherwise returns
        // the last maxLines lines. Any exception is returned as text rather than thrown.
        try {
            if (gameActivity == null) {
                return "gameActivity is null";
            }

            // 搜索 vodka_sdk.log 的可能路径
            File externalFilesDir = gameActivity.getExternalFilesDir(null);
            File internalFilesDir = gameActivity.getFilesDir();

            File logFile = findFileRecursive(externalFilesDir, "vodka_sdk.log");
            if (logFile == null) {
                logFile = findFileRecursive(internalFilesDir, "vodka_sdk.log");
            }

            if (logFile == null) {
                StringBuilder debug = new StringBuilder();
                debug.append("No vodka_sdk.log found\n\n");
                debug.append("Timber.treeCount: ").append(Timber.treeCount()).append("\n");
                debug.append("== externalFilesDir ==\n");
                listAllFiles(externalFilesDir, debug, "  ");
                debug.append("\n== filesDir ==\n");
                listAllFiles(internalFilesDir, debug, "  ");
                return debug.toString();
            }

            // 读取最后 maxLines 行
            LinkedList<String> lines = new LinkedList<>();
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                if (lines.size() > maxLines) {
                    lines.removeFirst();
                }
            }
            reader.close();

            StringBuilder builder = new StringBuilder();
            // The header shows the size in whole KB by integer division, so a 1500-byte file shows
            // 1 KB.
            builder.append(logFile.getName()).append(" (").append(logFile.length() / 1024).append(" KB)\n\n");
            for (String l : lines) {
                builder.append(l).append("\n");
            }
            return builder.toString();
        } catch (Exception e) {
            return "Failed to read SDK log: " + e.getMessage();
        }
    }

    public static boolean dumpThreadStates(String tag) {
        // A null tag becomes "" for both the SDK call and the log.
        String dumpTag = tag == null ? "" : tag;
        try {
            boolean dumped = VodkaSDK.getInstance().dumpThreadStates(dumpTag);
            Timber.i("VodkaUnity dumpThreadStates: dumped=%s, reason=%s", dumped, dumpTag);
            return dumped;
        } catch (Exception e) {
            Timber.e(e, "VodkaUnity dumpThreadStates failed: reason=%s", dumpTag);
            return false;
        }
    }

    /**
     * Checks the directory itself before descending, so a match in a shallower directory wins over
     * deeper ones. Subdirectories are searched depth-first in listFiles order. A directory that
     * cannot be listed ends the search at that point.
     */
    private static File findFileRecursive(File dir, String fileName) {
        if (dir == null || !dir.exists()) {
            return null;
        }
        File direct = new File(dir, fileName);
        if (direct.exists()) {
            return direct;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                File found = findFileRecursive(child, fileName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Writes an indented tree, adding two spaces per level. Directories get a [DIR] prefix and a
     * trailing slash, and files get their size in bytes. Missing and empty directories are noted
     * as such.
     */
    private static void listAllFiles(File dir, StringBuilder sb, String indent) {
        if (dir == null || !dir.exists()) {
            sb.append(indent).append("(not exists)\n");
            return;
        }
        File[] children = dir.listFiles();
        if (children == null || children.length == 0) {
            sb.append(indent).append("(empty)\n");
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                sb.append(indent).append("[DIR] ").append(child.getName()).append("/\n");
                listAllFiles(child, sb, indent + "  ");
            } else {
                sb.append(indent).append(child.getName()).append(" (").append(child.length()).append(" bytes)\n");
            }
        }
    }

    /**
     * The MsgType constant name doubles as the C# method name, and Gson serializes the payload.
     */
    private static void sendToGame(MsgType type, Object message) {
        sendToUnity(type.name(), message);
    }

    /**
     * For JSON that is already built, such as member events and join results, so it skips Gson.
     */
    private static void sendJsonToGame(MsgType type, String json) {
        sendJsonToUnity(type.name(), json);
    }

    private static void sendToUnity(String methodName, Object message) {
        sendJsonToUnity(methodName, GSON.toJson(message));
    }

    /**
     * Every outgoing message ends up here and goes to the one GameObject named by
     * SDK_UNITY_OBJECT_NAME.
     */
    private static void sendJsonToUnity(String methodName, String json) {
        UnityPlayer.UnitySendMessage(SDK_UNITY_OBJECT_NAME, methodName, json);
    }

    /**
     * Gson payload for OnMuteUserResult. The SerializedName values fix the JSON keys that the C#
     * side must read.
     */
    private static class MuteUserUnityPayload {
        @SerializedName("resultCode")
        public int resultCode;

        @SerializedName("message")
        public String message;

        @SerializedName("isMute")
        public boolean isMute;

        @SerializedName("userIds")
        public List<String> userIds;
    }

    /**
     * Gson payload for OnPcmDumpUploadStatus. status holds the enum constant name and message is
     * never null when sent.
     */
    private static class PcmDumpUploadUnityPayload {
        @SerializedName("status")
        public String status;

        @SerializedName("message")
        public String message;
    }

}
