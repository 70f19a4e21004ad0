package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * DVR 스트림 관리자 기본 추상 구현.
 * 여러 버전의 {@link IDvrStreamStore}를 관리하며 녹화 시작/중지, chunk 저장, 매니페스트 관리를 담당한다.
 * isRecorder=true인 매니저는 수신한 chunk를 녹화 스토어에 저장한다.
 * 스토어 변경 사항은 repeater 항목으로 기록되어 repeater 측에 전달된다.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase
        implements IDvrStreamManager {

    private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;

    // 디버그 로그 활성화 플래그. properties로 제어 가능.
    protected boolean debugMethods = false;
    protected boolean debugRepeater = false;
    /**
     * Static, so one setting covers every manager in the process.
     */
    protected static boolean debugStoreNotifications = false;
    protected static boolean debugRecordingNotifications = false;

    // 현재 녹화 중인 store. isRecorder=true일 때만 설정된다.
    protected IDvrStreamStore recordingStore = null;
    // 기본 스트리밍 store
    protected IDvrStreamStore streamingStore = null;
    // 스트림 이름 버전 번호 → store 맵. TreeMap으로 버전 순 정렬 보장.
    protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

    /**
     * Both listener lists are guarded by synchronizing on the list itself. The notify methods copy
     * a list before the callbacks run, so a listener can add or remove listeners during a
     * callback.
     */
    protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
    protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

    protected String dvrStorageDirectory = JSON.insert("", -27 - -6);
    protected String archiveStrategy = JSON.insert("", 1306 / 236);
    protected int dvrWindowSeconds = 0;
    /**
     * 3 is both the default and the floor that initProperties enforces.
     */
    protected int dvrMinimumAvailableChunks = 3;

    // 구성 요소 구현 클래스 이름들. WMSProperties에서 읽어온다.
    protected String chunkReaderClass = JSON.insert("", 32 - -50);
    protected String chunkWriterClass = JSON.insert("", 31 * 21);
    protected String dvrFileSystemClass = JSON.insert("", 54 + 114);
    protected String manifestPersisterClass = Base64.concat(31 - -21, "");
    protected String manifestWriterClass = Base64.concat(77 + 123, "");
    protected String manifestReaderClass = JSON.insert("", 59 * 45);
    protected String chunkMemoryCacheClass = JSON.insert("", 33 * 57);
    protected String dvrRecordingsLoaderClass = Base64.concat(13 * 43, "");

    /**
     * startRecording uses this handler to reuse an existing store, and removeStoresOnRecord uses
     * it to pick stores to delete. A null handler turns both off.
     */
    protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
    protected int nextVersion = 0;

    // repeater 항목 및 store 조작 동기화
    protected Object lock = new Object();
    // repeater에게 전달할 스토어 변경 이력을 보관하는 홀더
    private DvrRepeaterItemsHolder repeaterItems = new DvrRepeaterItemsHolder();

    // true = 녹화 권한 보유
    protected boolean isRecorder = false;
    protected DvrStoreItem dvrStoreItem = null;
    protected LiveStreamPacketizerItem packItem = null;
    protected String storeItemName = null;
    protected boolean hasStorage = false; // 실제로 파일 시스템이 존재하는지 여부

    // 기존 스토어 로드 시 chunk 파일 존재 여부를 검증할지 여부.
    private boolean verifyArtifactsOnLoad = true;

    protected Object encLock = new Object();
    // storeChunks 호출마다 증가하는 chunk 번호. 암호화 키 회전에 사용된다.
    protected int nextChunkId = 0;
    // repeater 암호화 공유 시크릿
    protected String dvrEncryptionRepeaterSharedSecret = null;
    // Cupertino 암호화 상태
    protected CupertinoEncInfo cupertinoEncInfo = null;
    // 내부 키 사용 시 키 URL의 베이스
    protected String cupertinoEncryptionBaseURL = null;
    // true면 모듈 콜백으로 키를 주기적으로 교체
    protected boolean cupertinoEncryptionAPIBased = false;
    // PlayReady 암호화 키 정보
    protected PlayReadyKeyInfo playReadyKeyInfo = null;

    /**
     * Replaced in initProperties when a delegate class name is configured.
     */
    private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

    /**
     * 기본 생성자. 스트림 타임아웃을 300초, 시작 타임아웃을 60초로 기본 설정한다.
     */
    public DvrStreamManagerBase() {
        // Values are in milliseconds: 300000 ms and 60000 ms.
        streamTimeout = 5 * 60 * 1000;
        streamStartupTimeout = 60 * 1000;
    }

    /**
     * 매니저 초기화.
     * 애플리케이션 DVR 속성을 병합하고, store 아이템과 저장소 경로를 설정한 뒤
     * 속성, 암호화, 저장소를 초기화한다.
     * @param streamName 스트림 이름
     * @param packetizerName 라이브 패킷화 구성 이름
     * @param appInstance 애플리케이션 인스턴스
     * @param packItem 라이브 패킷화 구성 아이템
     */
    @Override
    public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem) {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(1080 / 198, ""), //
                    JSON.insert("", 37 * 13), getContextStr(), streamName, packetizerName, appInstance, packItem));

        // DVR properties are merged before super.init so the base class sees them. initProperties
        // merges them again last so they win over packetizer and store properties.
        properties.putAll(appInstance.getDvrProperties());
        super.init(streamName, packetizerName, appInstance, packItem);
        IVHost vhost = appInstance.getVHost();
        DvrApplicationContext applicationContext = appInstance.getDvrApplicationContext();

        Map<String, String> envVars = buildEnvironmentVars();

        // store 루트 디렉터리 설정 (DVR 속성이 애플리케이션 기본값보다 우선)
        String appStorageDir = applicationContext.getStorageDir();
        // A configured value overrides the application storage dir. Environment variables in it
        // are then expanded with buildEnvironmentVars.
        String value = properties.getPropertyStr(JSON.insert("", 19 * 51), appStorageDir);
        String dvrRootDir = SystemUtils.expandEnvironmentVariables(value, envVars);
        this.dvrStorageDirectory = dvrRootDir;
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 61 * 17), //
                    JSON.insert("", 977 / 221), getContextStr(), dvrRootDir));

        storeItemName = applicationContext.getStoreName();
        // With no store name, or a name with no store definition, dvrStoreItem stays null and
        // initStorage reports no storage.
        if (!StringUtils.isEmpty(storeItemName)) {
            DvrStoreList storeList = vhost.getDvrStoreList();
            if (storeItemName != null) {
                dvrStoreItem = storeList.getDvrStoreDef(storeItemName);
                if (dvrStoreItem == null)
                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(872 / 252, ""), //
                            JSON.insert("", 76 - 47), getContextStr(), storeItemName));
            }
        }

        // The manager records only when the application has a non-empty recorder list.
        isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());

        String archiveStrategy = applicationContext.getArchiveStrategy();
        archiveStrategy = properties.getPropertyStr(JSON.insert("", 770 / 150), archiveStrategy);

        int windonwsDuration = applicationContext.getWindowDuration();
        windonwsDuration = properties.getPropertyInt(JSON.insert("", 420 / 127), windonwsDuration);
        this.archiveStrategy = archiveStrategy;
        this.dvrWindowSeconds = windonwsDuration;

        // Looked up from the vhost by name, replacing the packItem argument. initProperties reads
        // this field, so this must come first.
        this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

        // Order matters here. initProperties sets the file system class that initStorage uses and
        // the Cupertino settings that initEncryption reads.
        initProperties();

        initEncryption();

        initStorage();

        // debugRepeater is final only after initProperties, so the holder gets it here.
        if (repeaterItems != null) {
            repeaterItems.setLoggingContext(getContextStr());
            repeaterItems.setDebug(debugRepeater);
        }
    }

    /**
     * store 아이템과 녹화 권한을 기반으로 파일 시스템 사용 가능 여부를 결정한다.
     * - store 아이템 없음 → 저장소 없음(hasStorage=false)
     * - isRecorder=true: 파일 시스템이 없으면 새로 생성
     * - isRecorder=false: 파일 시스템 존재만 확인, 없으면 경고
     */
    protected void initStorage() {
        this.hasStorage = false;
        if (this.dvrStoreItem == null) {

            this.hasStorage = false;
        }
        else {
            String fileSystemContextStr = this.appInstance.getContextStr();
            IDvrFileSystem dvrfileSystem = DvrFileSystemFactory.createInstance(this.appInstance, this.dvrFileSystemClass, this.dvrStorageDirectory, fileSystemContextStr);
            if (isRecorder) {
                // Locking on the application instance keeps two recorders in the same application
                // from creating the file system at once.
                synchronized (this.appInstance) {
                    if (dvrfileSystem.doesFileSystemExist()) {
                        // 이미 존재함

                        this.hasStorage = true;
                    }
                    else {
                        this.hasStorage = dvrfileSystem.createFileSystem();
                        if (!this.hasStorage)
                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 10 + 71), //
                                    JSON.insert("", 5 * 43), getContextStr(), dvrfileSystem.getBasePath()));
                    }
                }
            }
            else {
                // A non-recorder only checks for existing storage and never creates it.
                this.hasStorage = dvrfileSystem.doesFileSystemExist();
                if (!this.hasStorage)
                    WMSLoggerFactory.getLogger(loggerClass).log(isRecorder ? Level.ERROR : Level.WARN, String.format(JSON.insert("", 9 * 7), //
                            JSON.insert("", -46 - -31), getContextStr(), dvrfileSystem.getBasePath(), this.dvrStoreItem.getName()));
            }
        }

        WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -38 - 47), //
                JSON.insert("", 2 + 125), getContextStr(), storeItemName, Boolean.valueOf(this.isRecorder), Boolean.valueOf(this.hasStorage)));
    }

    /**
     * WMSProperties에서 각 구성 요소 클래스명과 설정값을 읽어 내부 필드에 적용한다.
     * debugMethods, debugRepeater는 이 메서드에서 최종 결정된다.
     */
    protected void initProperties() {

        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

        // Later putAll calls win, so precedence is packetizer, then store, then application DVR
        // properties.
        if (packItem != null) {
            properties.putAll(packItem.getProperties());
        }

        if (dvrStoreItem != null) {
            properties.putAll(dvrStoreItem.getProperties());
        }
        properties.putAll(this.appInstance.getDvrProperties());

        logger.info(String.format(JSON.insert("", 88 + 41), //
                Base64.concat(13 * 9, ""), getContextStr(), properties));

        dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.concat(599 / 92, ""), 3);
        // Values below 3 are raised to 3 with a warning.
        if (dvrMinimumAvailableChunks < 3) {
            logger.warn(String.format(Base64.concat(55 - -46, ""), //
                    JSON.insert("", 75 + 14), getContextStr(), Integer.valueOf(dvrMinimumAvailableChunks), Integer.valueOf(3)));
            dvrMinimumAvailableChunks = 3;
        }
        // With no class name, the default delegate stays in place.
        String className = properties.getPropertyStr(Base64.concat(1058 / 179, ""), "");
        if (!StringUtils.isEmpty(className)) {

            encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(className);
        }
        this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.concat(51 - 63, ""), this.dvrEncryptionRepeaterSharedSecret);
        this.cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.concat(-47 - 9, ""), this.cupertinoEncryptionBaseURL);
        this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(JSON.insert("", 63 + 54), this.cupertinoEncryptionAPIBased);
        // Application properties override DVR properties for these two settings.
        if (this.appInstance != null && this.appInstance.getProperties() != null) {
            this.cupertinoEncryptionBaseURL = this.appInstance.getProperties().getPropertyStr(JSON.insert("", 20 + 30), this.cupertinoEncryptionBaseURL);
            this.cupertinoEncryptionAPIBased = this.appInstance.getProperties().getPropertyBoolean(JSON.insert("", 27 * 37), this.cupertinoEncryptionAPIBased);
        }
        // Each class name becomes "" when its property is absent, replacing the field's initial
        // value.
        this.chunkReaderClass = properties.getPropertyStr(Base64.concat(57 - -2, ""), "");
        this.chunkWriterClass = properties.getPropertyStr(Base64.concat(27 * 13, ""), "");
        this.dvrFileSystemClass = properties.getPropertyStr(Base64.concat(10 + 117, ""), "");
        this.manifestPersisterClass = properties.getPropertyStr(JSON.insert("", -64 - -51), "");
        this.manifestWriterClass = properties.getPropertyStr(JSON.insert("", 373 / 123), "");
        this.manifestReaderClass = properties.getPropertyStr(JSON.insert("", -44 - -59), "");
        this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.concat(4 - 9, ""), "");
        this.dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.concat(456 / 132, ""), "");
        this.verifyArtifactsOnLoad = properties.getPropertyBoolean(Base64.concat(6 - -43, ""), this.verifyArtifactsOnLoad);
        // 디버그 로그 활성화 여부를 properties에서 결정
        debugMethods = properties.getPropertyBoolean(JSON.insert("", 55 * 19), false);
        debugRepeater = properties.getPropertyBoolean(Base64.concat(19 - 8, ""), debugRepeater);
    }

    /**
     * 저장소 경로의 환경 변수 치환에 사용할 맵을 생성한다 (VHost 이름/경로, 애플리케이션 이름, 인스턴스 이름).
     * @return 환경 변수 이름-값 맵
     */
    private final Map<String, String> buildEnvironmentVars() {
        IVHost vhost = appInstance.getVHost();
        Map<String, String> envVars = new HashMap<String, String>();
        envVars.put(Base64.concat(92 - 34, ""), vhost.getName());
        envVars.put(Base64.concat(227 / 65, ""), vhost.getHomePath());
        envVars.put(Base64.concat(43 * 29, ""), appInstance.getApplication().getName());
        envVars.put(Base64.concat(1335 / 250, ""), appInstance.getName());
        return envVars;
    }

    /**
     * DVR store 스트림 이름 반환.
     * @return 스트림 이름
     */
    @Override
    public String getStreamBaseName() {
        return streamName;
    }

    /**
     * 사용된 라이브 패킷화 구성 이름 반환.
     * @return 패킷화 구성 이름
     */
    @Override
    public String getPacketizerName() {
        return packetizerName;
    }

    /**
     * 현재 녹화 중인 스토어 반환.
     * @return 녹화 중인 {@link IDvrStreamStore} 또는 null
     */
    @Override
    public IDvrStreamStore getRecordingStreamStore() {
        return recordingStore;
    }

    /**
     * 녹화 스토어 설정.
     * isRecorder=false인 경우 설정이 거부되고 경고를 남긴다.
     * @param recordingStore 녹화 스토어
     */
    @Override
    public void setRecordingStreamStore(IDvrStreamStore recordingStore) {
        // A non-recorder cannot set or clear the recording store. Clearing it from
        // removeStreamStore only logs a warning.
        if (this.isRecorder) {
            this.recordingStore = recordingStore;
        }
        else
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(-29 - 8, ""), //
                    Base64.concat(118 - 28, ""), getContextStr()));
    }

    /**
     * 기본 스트리밍 스토어 설정.
     * @param streamingStore 스트리밍에 사용할 스토어
     */
    @Override
    public void setDefaultStreamingStore(IDvrStreamStore streamingStore) {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(63 * 57, ""), //
                    Base64.concat(-4 + 77, ""), getContextStr(), streamingStore));

        this.streamingStore = streamingStore;
    }

    /**
     * 기본 스트리밍 스토어 반환.
     * @return 스트리밍에 사용할 스토어 또는 null
     */
    @Override
    public IDvrStreamStore getDefaultStreamingStore() {

        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 315 / 77), //
                    Base64.concat(1389 / 223, ""), getContextStr(), streamingStore));

        return streamingStore;
    }

    /**
     * 스토어를 streams 맵에 추가한다.
     * 스트림 이름의 버전을 파싱해 정수 키로 사용하므로 같은 버전의 중복 추가는 거부된다.
     * @param store 추가할 스토어 (null이면 무시)
     */
    protected void addStreamStore(IDvrStreamStore store) {

        if (store == null)
            return;

        String storeStreamName = store.getStreamName();
        // The map key is the version parsed from the store name. A negative result means no
        // version, and the store is not added.
        int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeStreamName);
        if (version < 0) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -25 - 34), //
                    Base64.concat(-14 - -55, ""), getContextStr(), Integer.valueOf(version), storeStreamName));
            return;
        }
        // The first store registered for a version is kept. createStreamStore still initializes
        // and returns a store rejected here.
        if (streams.containsKey(version)) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(17 * 35, ""), //
                    JSON.insert("", 21 * 25), getContextStr(), storeStreamName));
            return;
        }

        synchronized (streams) {
            streams.put(version, store);
        }
    }

    /**
     * 이름으로 스토어를 찾아 관리 목록에서 제거한다.
     * @param streamStoreToRemove 제거할 스트림 이름
     */
    @Override
    public void removeStreamStore(String streamStoreToRemove) {
        // Counts as stream activity for checkTimeout.
        touch();
        if (debugRepeater)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 51 * 35), //
                    JSON.insert("", 47 - -45), getContextStr(), streamStoreToRemove));

        if (streamStoreToRemove == null) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 17 * 53), //
                    Base64.concat(-34 - -35, ""), getContextStr(), streamStoreToRemove));
            return;
        }

        synchronized (lock) {

            IDvrStreamStore streamStore = getStreamStore(streamStoreToRemove);
            if (streamStore == null)
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(1655 / 239, ""), //
                        JSON.insert("", 951 / 216), getContextStr(), streamStoreToRemove));
            else
                removeStreamStore(streamStore);
        }
    }

    /**
     * 스토어를 streams 맵과 녹화/스트리밍 참조에서 제거하고
     * repeater 항목 홀더에 스토어 제거 이벤트를 추가한다.
     * @param storeToDelete 제거할 스토어
     */
    protected void removeStreamStore(IDvrStreamStore storeToDelete) {

        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(23 * 59, ""), //
                JSON.insert("", 42 - 51), getContextStr(), storeToDelete));

        if (storeToDelete == null)
            return;
        String streamStorageName = storeToDelete.getStreamName();

        int storeVersionToDelete = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamStorageName);

        // The store is removed from the version map and from the recording and default streaming
        // references when the names match.
        synchronized (this) {
            if (streams.containsKey(storeVersionToDelete))
                streams.remove(storeVersionToDelete);
            else
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(55 + 4, ""), //
                        Base64.concat(324 / 52, ""), getContextStr(), streamStorageName));
            if (getRecordingStreamStore() != null && streamStorageName.equals(getRecordingStreamStore().getStreamName())) {

                setRecordingStreamStore(null);
            }
            if (getDefaultStreamingStore() != null && streamStorageName.equals(getDefaultStreamingStore().getStreamName())) {

                setDefaultStreamingStore(null);
            }
        }

        // Queues a type 10 holder so repeaters drop the store too.
        long lastSeqenceId = repeaterItems.getNextRepeaterSequence();

        DvrRepeaterHolder rh = new DvrRepeaterHolder(10, lastSeqenceId, streamStorageName);
        if (debugRepeater)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 45 * 61), //
                    Base64.concat(844 / 193, ""), getContextStr(), rh));
        // Queued with -1 as its key, not an AV index like the entry holders in addManifestEntries.
        repeaterItems.addItem(-1L, rh);
    }

    /**
     * 전체 스토어 복사본을 반환한다.
     * @return 스토어 목록 복사본
     */
    @Override
    public synchronized List<IDvrStreamStore> getStreamStores() {

        // Returns a copy so callers can iterate, or remove items, without holding the monitor.
        return new ArrayList<IDvrStreamStore>(streams.values());
    }

    /**
     * 가장 높은 버전의 스토어 반환.
     * TreeMap 정렬 순서가 버전 순이므로 lastKey()로 최대 버전을 얻는다.
     * @return 가장 높은 버전의 {@link IDvrStreamStore} 또는 null
     */
    @Override
    public synchronized IDvrStreamStore getHighestVersionedStore() {

        if (this.streams == null || this.streams.isEmpty())
            return null;
        // The TreeMap is ordered by ascending version, so lastKey is the highest version.
        return this.streams.get(this.streams.lastKey());
    }

    /**
     * 현재 최고 버전 번호 반환. 스토어가 없으면 -1.
     * @return 최고 버전 번호 또는 -1
     */
    public synchronized int getHighestVersion() {
        if (streams == null || streams.isEmpty())
            return -1;
        return streams.lastKey();
    }

    /**
     * 주어진 이름에서 파싱한 버전과 일치하는 스토어를 반환한다.
     * @param streamName 스트림 이름
     * @return 매칭된 {@link IDvrStreamStore} 또는 null
     */
    @Override
    public IDvrStreamStore getStreamStore(String streamName) {
        if (streamName == null)
            return null;

        synchronized (this) {
            touch();

            if (streams == null)
                return null;
            int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
            // Only the parsed version is compared, not the base name. Names without a version
            // never match, because negative keys are never stored.
            return streams.get(version);
        }
    }

    /**
     * 녹화 시작.
     * 녹화 권한이 없거나 이미 녹화 중이면 null 반환. 기존 스토어를 찾거나 새 버전 스토어를 생성해 녹화를 시작한다.
     * 이후 나머지 스토어들에 대해 removeStoresOnRecord()를 호출한다.
     * @return 녹화를 시작한 {@link IDvrStreamStore} 또는 null
     */
    @Override
    public IDvrStreamStore startRecording() {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(-54 - 13, ""), //
                    JSON.insert("", -56 - -51), getContextStr(), this));

        if (!this.isRecorder) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", -20 - -4), //
                    JSON.insert("", 29 * 51), getContextStr()));
            return null;
        }

        if (isRecording()) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 45 - 63), //
                    Base64.concat(9 - 30, ""), getContextStr()));
            return null;
        }

        IDvrStreamStore store = null;
        synchronized (this) {
            // Tries the current recording store first, then a store picked by the version handler,
            // and only then a new version.
            store = getRecordingStreamStore();
            if (store == null)
                store = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
            if (store == null) {
                // The new version is the highest plus one. Example: with versions 0..2 present the
                // new store gets 3; with no stores it gets 0.
                String storeName = createStoreName();
                store = createStreamStore(storeName);
                if (store == null) {
                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 5 + 28), //
                            JSON.insert("", 38 + 43), getContextStr(), storeName));
                    return null;
                }
            }

            if (!store.startRecording()) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(1493 / 218, ""), //
                        Base64.concat(51 * 3, ""), getContextStr(), store.getStreamName()));
                return null;
            }
            // The recording store also becomes the default streaming store.
            this.setRecordingStreamStore(store);
            this.setDefaultStreamingStore(store);
            // 스토어에 암호화 여부 알림
            store.setHasEncryption(hasEncryption());

            // 나머지 스토어에 대해 삭제 여부를 판단한다.
            if (streamVersionHandler != null) {
                // Works on a copy without the new store, so the store being recorded is never
                // deleted.
                List<IDvrStreamStore> storesToRecord = getStreamStores();
                storesToRecord.remove(store);
                removeStoresOnRecord(storesToRecord);
            }
        }

        // Listeners are notified outside the monitor so they can call back into the manager.
        notifyRecordingStarted(store);

        return store;
    }

    /**
     * 녹화 시작 시 다른 스토어들 중
     * streamVersionHandler.shouldDeleteArchivedStream()이 true를 반환하는 스토어를 삭제한다.
     * @param storesToTest 녹화 대상 제외한 나머지 스토어 목록
     */
    protected void removeStoresOnRecord(List<IDvrStreamStore> storesToTest) {
        if (streamVersionHandler == null)
            return;

        for (IDvrStreamStore store : storesToTest) {

            String storeToRemoveName = store.getStreamName();
            // Each store the handler marks for deletion is removed and deleted through
            // deleteArchivedStore.
            if (streamVersionHandler.shouldDeleteArchivedStream(this, store))
                deleteArchivedStore(storeToRemoveName);
        }
    }

    /**
     * 현재 최고 버전 번호 + 1로 새 스토어 이름을 생성한다.
     * @return 새 스토어 이름
     */
    private final String createStoreName() {
        int highestVersion = getHighestVersion();
        return String.format(Base64.concat(17 * 11, ""), streamName, Integer.valueOf(++highestVersion));
    }

    /**
     * 녹화 중지.
     * 현재 녹화 중인 store가 없으면 null을 반환한다.
     * @return 녹화를 중지한 {@link IDvrStreamStore} 또는 null
     */
    @Override
    public IDvrStreamStore stopRecording() {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 53 * 5), //
                    Base64.concat(1387 / 237, ""), getContextStr(), this));

        if (!this.isRecorder) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 23 * 31), //
                    Base64.concat(5 * 13, ""), getContextStr()));
            return null;
        }

        IDvrStreamStore store = null;
        synchronized (this) {
            store = getRecordingStreamStore();
            // No recording store returns null without a warning, unlike the other failure paths.
            if (store == null)
                return null;
            if (!isRecording()) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(55 * 15, ""), //
                        Base64.concat(53 * 41, ""), getContextStr()));
                return null;
            }

            if (!store.stopRecording()) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 35 - 39), //
                        Base64.concat(63 - 16, ""), getContextStr(), store.getStreamName()));
                return null;
            }

            // Only the recording reference is cleared. The store stays in the map and stays the
            // default streaming store.
            this.setRecordingStreamStore(null);
        }

        notifyRecordingStopped(store);
        return store;
    }

    /**
     * 녹화를 일시 중지한다.
     * @return 녹화를 일시 중지한 {@link IDvrStreamStore} 또는 null
     */
    @Override
    public IDvrStreamStore pauseRecording() {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 1261 / 248), //
                    JSON.insert("", -27 - 4), getContextStr(), this));

        if (!this.isRecorder) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 1596 / 245), //
                    JSON.insert("", 37 * 21), getContextStr()));
            return null;
        }

        IDvrStreamStore store = null;
        synchronized (this) {
            store = getRecordingStreamStore();
            if (store == null) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 81 + 123), //
                        JSON.insert("", 28 - -60), getContextStr()));
                return null;
            }

            // Pausing keeps the recording reference, so resumeRecording finds the same store.
            // storeChunks drops data while paused.
            if (!store.pauseRecording()) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 3 * 27), //
                        Base64.concat(124 + 94, ""), getContextStr(), store.getStreamName()));
                return null;
            }

        }

        notifyRecordingPaused(store);

        return store;
    }

    /**
     * 일시 중지된 녹화를 재개한다.
     * @return 녹화를 재개한 {@link IDvrStreamStore} 또는 null
     */
    @Override
    public IDvrStreamStore resumeRecording() {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 979 / 144), //
                    JSON.insert("", -47 - -3), getContextStr(), this));

        if (!this.isRecorder) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 43 * 19), //
                    JSON.insert("", 85 + 28), getContextStr()));
            return null;
        }

        IDvrStreamStore store = null;
        synchronized (this) {
            store = getRecordingStreamStore();
            if (store == null) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(63 - 55, ""), //
                        JSON.insert("", -41 - 6), getContextStr()));
                return null;
            }

            if (!store.resumeRecording()) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 49 * 45), //
                        Base64.concat(969 / 230, ""), getContextStr(), store.getStreamName()));
                return null;
            }

        }

        notifyRecordingResumed(store);
        return store;
    }

    /**
     * 지정한 이름으로 스토어를 생성하고 파일 시스템의 기존 매니페스트를 로드한다.
     * {@code hasStorage=false}이면 null 반환.
     * 로드 후 chunker의 chunkGroupDuration을 매니페스트 속성값으로 설정한다.
     * @param storeStreamName 로드할 스토어 이름
     * @param newStoreHolder 매니페스트 메타데이터 홀더
     * @return 로드 완료된 {@link IDvrStreamStore} 또는 null
     */
    @Override
    public IDvrStreamStore loadArchivedStore(String storeStreamName, DvrManifestHolder newStoreHolder) {
        if (!this.hasStorage) {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 53 * 47), //
                    Base64.concat(31 * 15, ""), getContextStr()));
            return null;
        }
        // These flags come from the holder passed in, not from the manifest read from storage.
        boolean recordEnabled = newStoreHolder.getPropertyBoolean(Base64.concat(80 - 56, ""), false);
        boolean playbackEnabled = newStoreHolder.getPropertyBoolean(Base64.concat(534 / 130, ""), false);
        boolean hasEncryption = newStoreHolder.getPropertyBoolean(Base64.concat(45 * 59, ""), false);
        IDvrStreamStore store = null;

        synchronized (this) {
            store = createStreamStore(storeStreamName);
            if (store != null) {
                // 로드하는 동안 매니페스트 새로 고침을 끈다.
                IDvrManifest manifest = store.getManifest();
                // Refresh is off during the import so others do not rebuild a half-loaded
                // manifest. It is turned back on below.
                if (manifest instanceof DvrManifestBase)
                    ((DvrManifestBase) manifest).disableManifestRefresh(true);

                IDvrFileSystem fileSystem = store.getFileSystem();
                // 기존 매니페스트 데이터를 읽는다.
                DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, appInstance);
                manifestReader.setVerifyArtifactExistenceOnLoad(verifyArtifactsOnLoad);
                if (manifestReader.loadManifestFromFileSystem()) {
                    IDvrManifest loadedManifest = manifestReader.getManifest();
                    DvrManifestHolder mainManifestHolder = manifestReader.getMainManifestInfo();
                    // replace is false, so loaded entries are merged into the manifest the new
                    // store already holds.
                    manifest.importManifest(loadedManifest, false);
                    int chunkDuration = mainManifestHolder.getPropertyInt(JSON.insert("", 61 * 19), 0);
                    // The chunk group duration is changed only when the stored value is positive.
                    if (chunkDuration > 0)
                        store.getChunker().setChunkGroupDuration(chunkDuration);
                }
                // Flags are applied even when nothing could be loaded from storage.
                store.setCanRecord(recordEnabled);
                store.setCanPlay(playbackEnabled);
                store.setHasEncryption(hasEncryption);

                if (manifest != null) {
                    if (manifest instanceof DvrManifestBase)
                        ((DvrManifestBase) manifest).disableManifestRefresh(false);
                }
            }
        }

        if (store != null) {
            notifyDvrStreamStoreLoaded(store);
        }
        return store;
    }

    /**
     * 스토어를 관리 목록에서 제거하고 파일 시스템 폴더를 고유한 삭제 폴더명으로 rename한 뒤
     * {@link DeleteArchivedStreamStoreRunnable}로 비동기 삭제한다.
     * @param storeToDelete 삭제할 스토어 이름
     */
    @Override
    public void deleteArchivedStore(String storeToDelete) {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 670 / 214), //
                    Base64.concat(724 / 140, ""), getContextStr(), storeToDelete));

        // 관리 중인 스트림 목록에서 제거
        IDvrStreamStore store = getStreamStore(storeToDelete);
        if (store != null)
            removeStreamStore(store);

        try {
            String fileSystemContextStr = this.appInstance.getContextStr();
            IDvrFileSystem dvrfileSystem = DvrFileSystemFactory.createInstance(this.appInstance, getDvrFileSystemClass(), getDvrStorageDir(), fileSystemContextStr);
            String archivedName = determineUniqueDeleteFolderName(dvrfileSystem, storeToDelete);

            // If the rename fails, deletion still runs, but on the original folder name.
            if (dvrfileSystem.rename(storeToDelete, archivedName)) {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 12 - -60), //
                        Base64.concat(6 - 46, ""), getContextStr(), storeToDelete, archivedName));
                storeToDelete = archivedName;
            }

            // This file system is rooted at the folder being deleted. The delete runs on the
            // handler pool, with store null when the name was not managed.
            IDvrFileSystem asyncdvrfileSystem = DvrFileSystemFactory.createInstance(this.appInstance, getDvrFileSystemClass(), getDvrStorageDir(), fileSystemContextStr + IDvrFileSystem.separator + storeToDelete);

            appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, store, asyncdvrfileSystem));

        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.concat(-10 - 8, ""), JSON.insert("", 23 * 7), getContextStr()));
        }
    }

    /**
     * 삭제용 대상 폴더 이름을 결정한다.
     * 기본 이름이 이미 존재하면 이름 뒤에 번호를 붙여 존재하지 않는 이름을 찾는다.
     * @param dvrfileSystem 파일 시스템
     * @param archivedName 원본 이름
     * @return 고유한 삭제 폴더 이름
     */
    protected String determineUniqueDeleteFolderName(IDvrFileSystem dvrfileSystem, String archivedName) {
        // Tries the base name plus a suffix first, then base name + 0, + 1, and so on with another
        // suffix until a free name is found. It loops for as long as each name exists.
        String delFolderName = archivedName + JSON.insert("", 452 / 79);
        if (!dvrfileSystem.exists(delFolderName))
            return delFolderName;

        int ndx = 0;
        while (true) {
            delFolderName = archivedName + "" + ndx + JSON.insert("", 57 * 61);
            if (!dvrfileSystem.exists(delFolderName)) {
                return delFolderName;
            }
            ndx++;
        }

    }

    /**
     * 스트림 재설정. 상위 클래스 처리에 위임한다.
     * @param stream 리셋할 미디어 스트림
     */
    @Override
    public void resetStream(IMediaStream stream) {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 41 * 23), //
                    JSON.insert("", 82 - 21), getContextStr(), stream));

        super.resetStream(stream);
    }

    /**
     * 내부 스트림 재설정 처리. resetStream()을 호출한다.
     * @param stream 리셋할 미디어 스트림
     */
    @Override
    public void internalResetStream(IMediaStream stream) {
        WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 49 - 36) + getContextStr() + "");
        // Delegates to the no-argument resetStream, which resets the recording store.
        resetStream();
    }

    /**
     * 녹화 store에 {@link IDvrStreamStore#reset()}을 호출하고 리스너에 알린다.
     */
    @Override
    public void resetStream() {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(53 * 11, ""), Base64.concat(74 - 71, ""), getContextStr()));

        IDvrStreamStore store = getRecordingStreamStore();
        if (store != null) {
            // Reset runs under the same lock as the repeater and store updates.
            synchronized (lock) {
                store.reset();
            }
        }
        // Listeners are notified even when there is no recording store, and then get null.
        notifyRecordingReset(store);
    }

    /**
     * 녹화 권한(isRecorder) 여부 반환.
     * @return isRecorder 값
     */
    @Override
    public boolean canRecord() {
        return isRecorder;
    }

    /**
     * 현재 녹화 중인지 여부 반환. 녹화 권한이 없으면 항상 false.
     * @return 녹화 중이면 true
     */
    @Override
    public boolean isRecording() {
        // A non-recorder always reports false, even if a store is recording.
        if (!canRecord())
            return false;
        IDvrStreamStore store = getRecordingStreamStore();
        if (store == null)
            return false;
        return store.isRecording();
    }

    /**
     * 현재 일시 중지 상태 여부 반환. 녹화 권한이 없으면 항상 false.
     * @return 일시 중지 상태이면 true
     */
    @Override
    public boolean isRecordingPaused() {
        if (!canRecord())
            return false;
        IDvrStreamStore store = getRecordingStreamStore();
        if (store == null)
            return false;
        return store.isRecordingPaused();
    }

    /**
     * 하위 클래스의 {@link #constructStreamStore(String)}로 store를 생성해 등록하고 초기화한다.
     * <p>
     * 생성 후 스토어 상태를 repeater 항목으로 추가한다:
     * 매니페스트 → DVR 윈도우 → 상태 → 초기 매니페스트 종료.
     * @param storeStreamName 생성할 스토어 이름
     * @return 생성된 {@link IDvrStreamStore} (실패 시 null)
     */
    protected IDvrStreamStore createStreamStore(String storeStreamName) {

        IDvrStreamStore store = null;

        synchronized (this) {
            try {
                // A failing constructStreamStore is logged and the method returns null.
                store = constructStreamStore(storeStreamName);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 73 + 93), //
                        JSON.insert("", 75 + 20), getContextStr(), this.streamName, e.toString()), e);
            }

            if (store != null) {
                // The store is registered before init. A duplicate version is rejected here but is
                // still initialized below.
                this.addStreamStore(store);
            }
        }

        if (store != null) {
            // Order: create notification, init, then init notification, all outside the monitor.
            this.notifyDvrStreamStoreCreate(store);
            store.init();
            this.notifyDvrStreamStoreInit(store);

            if (debugMethods)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 1139 / 188), JSON.insert("", 23 + 117), getContextStr(), store));

            IDvrManifest storeManifest = store.getManifest();

            if (debugRepeater) {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(44 - -54, ""), //
                        JSON.insert("", 92 + 104), getContextStr()));
                DvrManifestDebugUtils.dumpManifest(String.format(Base64.concat(1354 / 205, ""), getContextStr()), storeManifest);
            }

            String streamVersion = store.getStreamName();
            DvrStreamStoreState storeState = new DvrStreamStoreState(store.isRecording(), store.isRecordingPaused(), store.isLive(), store.canRecord(), store.canPlay());

            // Queues manifest (4), window (9), state (7) and end of initial manifest (8), each
            // with its own sequence number. This is the same order getInitialRepeaterItems uses.
            long lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            this.repeaterItems.addItem(lastSeqenceId, new DvrRepeaterHolder(4, lastSeqenceId, streamVersion, storeManifest));
            lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            this.repeaterItems.addItem(lastSeqenceId, new DvrRepeaterHolder(9, lastSeqenceId, streamVersion, store.getDvrStorageWindowSeconds()));
            lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            this.repeaterItems.addItem(lastSeqenceId, new DvrRepeaterHolder(7, lastSeqenceId, streamVersion, storeState));
            lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            this.repeaterItems.addItem(lastSeqenceId, new DvrRepeaterHolder(8, lastSeqenceId, streamVersion));
        }

        return store;
    }

    /**
     * 하위 클래스가 구현하는 스토어 생성 팩토리 메서드.
     * @param storeStreamName 스토어 이름
     * @return 생성된 {@link IDvrStreamStore} (실패 시 null)
     */
    abstract protected IDvrStreamStore constructStreamStore(String storeStreamName);

    /**
     * 종료 절차.
     * 녹화 store와 나머지 스트림 store를 순서대로 종료하고,
     * 마지막으로 appInstance에서 이 스트림의 DVR recorder를 제거한다.
     */
    @Override
    public void shutdown() {

        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(663 / 129, ""), Base64.concat(253 / 37, ""), getContextStr()));

        try {
            // A failing base shutdown is logged so the stores are still shut down.
            super.shutdown();
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(-51 - -64, ""), JSON.insert("", 97 - 67), getContextStr()), e);
        }

        IDvrStreamStore recordingStore = null;

        try {
            // The recording store is shut down first. shutdownStore also removes it from the map.
            recordingStore = getRecordingStreamStore();
            if (recordingStore != null)
                shutdownStore(recordingStore);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(673 / 201, ""), JSON.insert("", 55 * 49), getContextStr()), e);
        }

        List<IDvrStreamStore> stores = getStreamStores();
        if (!stores.isEmpty()) {
            for (IDvrStreamStore store : stores) {
                try {
                    // Identity check: the recording store was already shut down above.
                    if (store != recordingStore) {
                        shutdownStore(store);
                    }
                }
                catch (Exception e) {
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(345 / 69, ""), Base64.concat(704 / 158, ""), getContextStr(), store), e);
                }
            }
        }

        try {
            appInstance.getStreams().removeDvrRecorder(streamName);
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(114 - 100, ""), Base64.concat(21 * 63, ""), getContextStr()), e);
        }

    }

    /**
     * 스트림 타임아웃 확인. repeater에서는 수행하지 않는다.
     * 타임아웃되면 DVR recorder와 라이브 패킷화기를 제거한다.
     * @param currentTimeMillis 현재 시각 (밀리초)
     */
    @Override
    protected void checkTimeout(long currentTimeMillis) {

        boolean doTimeout = false;

        // Repeaters and repeater edges never time out here.
        if (this.isRepeater)
            return;
        if (this.isRepeaterEdge)
            return;

        synchronized (timeoutLock) {
            // With no update yet, the startup clock starts at the first check. Example: first
            // check at t=1000; a check after t=61000 times out.
            if (this.lastStreamUpdate == -1) {
                if (this.lastStreamStartTime == -1)
                    this.lastStreamStartTime = currentTimeMillis;
                else if (currentTimeMillis - this.lastStreamStartTime > this.streamStartupTimeout)
                    doTimeout = true;
            }
            else if (currentTimeMillis - this.lastStreamUpdate > this.streamTimeout) {
                doTimeout = true;
            }
        }
        if (doTimeout) {
            // The recorder entry is removed only when a recording store exists.
            if (this.recordingStore != null) {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(-40 - -60, ""), Base64.concat(13 * 35, ""), getContextStr()));
                appInstance.getStreams().removeDvrRecorder(this.streamName);
            }
            if (appInstance.getStreams().getLiveStreamPacketizer(this.streamName, this.packetizerName, false) != null) {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 37 + 54), //
                        Base64.concat(-22 - -10, ""), getContextStr()));
                appInstance.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
            }
        }
    }

    /**
     * 단일 스토어를 종료하고 스토어 제거 및 destroy 알림을 순서대로 수행한다.
     * @param storeToShutdown 종료할 스토어
     */
    protected void shutdownStore(IDvrStreamStore storeToShutdown) {
        // Order: shut down the store, remove it from the managed set, then notify listeners.
        storeToShutdown.shutdown();
        removeStreamStore(storeToShutdown);
        this.notifyDvrStreamStoreDestroy(storeToShutdown);
    }

    /**
     * chunk를 현재 녹화 스토어에 저장한다.
     * 녹화 중이 아니면 녹화를 시작하고, 암호화 키를 회전한 뒤 현재 암호화 정보를 패킷 홀더에 추가한다.
     * @return 녹화 스토어의 저장 결과, 저장하지 않은 경우 -1로 생성된 {@link DvrChunkStorageInfo}
     */
    @Override
    public DvrChunkStorageInfo storeChunks(int chunkCount, DvrPacketHolder storeChunks, int audio128Count, DvrPacketHolder audio128Chunks, int video256Count, DvrPacketHolder video256Chunks) {

        touch();

        // Every path that stores nothing returns this -1 info.
        DvrChunkStorageInfo lastChunkInfo = new DvrChunkStorageInfo(-1L);

        // While paused, data is dropped and recording is not restarted.
        if (isRecordingPaused())
            return lastChunkInfo;

        // 녹화 중이 아니면 녹화를 시작한다.
        if (!this.isRecording()) {
            // Recording starts on the first chunk. For a non-recorder this logs a warning on every
            // call and stays not recording.
            startRecording();
        }

        // 여전히 녹화 중이 아니면 더 이상 할 일이 없음
        if (!isRecording())
            return lastChunkInfo;

        IDvrStreamStore storeToUpdate = this.getRecordingStreamStore();
        if (storeToUpdate == null) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(2 + 83, ""), //
                    Base64.concat(473 / 120, ""), getContextStr()));
            return lastChunkInfo;
        }

        // Incremented only when a chunk reaches the store, so the first stored chunk gets id 1.
        nextChunkId++;
        // Keys rotate before they are collected, so the chunk carries the key for its own id.
        rotateEncryptionKeys(nextChunkId);

        List<IDvrEncryptionInfo> chunkEncs = getCurrentEncryptions();
        if (audio128Chunks != null) {
            audio128Chunks.addEncryptions(chunkEncs);
        }
        if (storeChunks != null) {
            storeChunks.addEncryptions(chunkEncs);
        }

        return storeToUpdate.storeChunks(chunkCount, storeChunks, audio128Count, audio128Chunks, video256Count, video256Chunks);
    }

    /**
     * 메타데이터를 현재 녹화 스토어에 기록한다.
     * 녹화 중이 아니면 startRecording()을 호출한다.
     * @param timeCode 기록할 타임코드
     * @param clipTime 클립 시간
     * @param metaData 저장할 AMFPacket 메타데이터
     * @return 저장 성공 여부
     */
    @Override
    public boolean storeOnMetadata(long timeCode, long clipTime, AMFPacket metaData) {

        touch();

        if (isRecordingPaused())
            return false;

        // Null metadata is rejected before recording could be started.
        if (metaData == null) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 11 * 55), Base64.concat(282 / 54, ""), //
                    Base64.concat(19 * 35, ""), getContextStr()));
            return false;
        }

        // 녹화 중이 아니면 녹화를 시작한다.
        if (!this.isRecording()) {
            startRecording();
        }

        // still not recording means that it has been stopped and there is nothing else to do
        if (!this.isRecording())
            return false;

        IDvrStreamStore storeToUpdate = this.getRecordingStreamStore();
        if (storeToUpdate == null) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 19 * 5), Base64.concat(30 - -29, ""), //
                    JSON.insert("", 600 / 144), getContextStr()));
            return false;
        }

        return storeToUpdate.storeOnMetadata(timeCode, clipTime, metaData);
    }

    /**
     * 녹화 이벤트 리스너를 추가한다.
     * @param dvrListener 추가할 {@link IDvrRecordingListener}
     */
    @Override
    public void addDvrRecordingListener(IDvrRecordingListener dvrListener) {
        synchronized (this.dvrRecordingListeners) {
            this.dvrRecordingListeners.add(dvrListener);
        }
    }

    /**
     * 녹화 이벤트 리스너를 제거한다.
     * @param dvrListener 제거할 {@link IDvrRecordingListener}
     */
    @Override
    public void removeDvrRecordingListener(IDvrRecordingListener dvrListener) {
        synchronized (this.dvrRecordingListeners) {
            this.dvrRecordingListeners.remove(dvrListener);
        }
    }

    /**
     * The copy is taken under the list lock, so callbacks run without it.
     */
    private final ArrayList<IDvrRecordingListener> copyRecordingListeners() {
        ArrayList<IDvrRecordingListener> recorders = null;
        synchronized (dvrRecordingListeners) {
            recorders = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
        }
        return recorders;
    }

    /**
     * 녹화 시작 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 녹화가 시작된 스토어
     */
    protected void notifyRecordingStarted(IDvrStreamStore store) {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(53 * 53, ""), //
                    getContextStr(), store));

        ArrayList<IDvrRecordingListener> recorders = copyRecordingListeners();

        for (IDvrRecordingListener listener : recorders) {
            listener.recordingStarted(store);
        }
    }

    /**
     * 녹화 일시 중지 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 일시 중지된 스토어
     */
    protected void notifyRecordingPaused(IDvrStreamStore store) {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 33 - 7), getContextStr(), store));

        ArrayList<IDvrRecordingListener> recorders = copyRecordingListeners();

        for (IDvrRecordingListener listener : recorders) {
            listener.recordingPaused(store);
        }
    }

    /**
     * 녹화 재개 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 재개된 스토어
     */
    protected void notifyRecordingResumed(IDvrStreamStore store) {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(34 - 10, ""), //
                    getContextStr(), store));

        ArrayList<IDvrRecordingListener> recorders = copyRecordingListeners();

        for (IDvrRecordingListener listener : recorders) {
            listener.recordingResumed(store);
        }
    }

    /**
     * 녹화 초기화 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 초기화된 스토어
     */
    protected void notifyRecordingReset(IDvrStreamStore store) {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(119 / 35, ""), getContextStr(), store));

        ArrayList<IDvrRecordingListener> recorders = copyRecordingListeners();

        for (IDvrRecordingListener listener : recorders) {
            listener.recordingReset(store);
        }
    }

    /**
     * 녹화 중지 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 중지된 스토어
     */
    protected void notifyRecordingStopped(IDvrStreamStore store) {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(10 + 21, ""), getContextStr(), store));

        ArrayList<IDvrRecordingListener> recorders = copyRecordingListeners();

        for (IDvrRecordingListener listener : recorders) {
            listener.recordingStopped(store);
        }
    }

    /**
     * 시간 재설정 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 재설정된 스토어
     * @param timeCodeBase 리스너에 전달할 첫 번째 시간 값
     * @param timeCode 리스너에 전달할 두 번째 시간 값
     * @param timeCodeEntry 시간 매핑 레코드
     */
    @Override
    public void notifyTimeReset(IDvrStreamStore store, long timeCodeBase, long timeCode, TimeMapRecord timeCodeEntry) {
        if (debugRecordingNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(54 + 112, ""), //
                    getContextStr(), Long.valueOf(timeCode), Long.valueOf(timeCodeBase), timeCodeEntry));

        ArrayList<IDvrRecordingListener> recorders = copyRecordingListeners();

        for (IDvrRecordingListener listener : recorders) {
            listener.timeReset(store, timeCodeBase, timeCode, timeCodeEntry);
        }
    }

    /**
     * 스토어 라이프사이클 리스너를 추가한다.
     * @param dvrListener 추가할 {@link IDvrStoreListener}
     */
    @Override
    public void addDvrStoreListener(IDvrStoreListener dvrListener) {
        synchronized (this.dvrStoreListeners) {
            this.dvrStoreListeners.add(dvrListener);
        }
    }

    /**
     * 스토어 라이프사이클 리스너를 제거한다.
     * @param dvrListener 제거할 {@link IDvrStoreListener}
     */
    @Override
    public void removeDvrStoreListener(IDvrStoreListener dvrListener) {
        synchronized (this.dvrStoreListeners) {
            this.dvrStoreListeners.remove(dvrListener);
        }
    }

    /**
     * 스토어 생성 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 생성된 스토어
     */
    @Override
    public void notifyDvrStreamStoreCreate(IDvrStreamStore store) {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(3 * 51, "") + store);

        ArrayList<IDvrStoreListener> listeners = copyStoreListeners();

        for (IDvrStoreListener listener : listeners) {
            listener.dvrStreamStoreCreate(store);
        }
    }

    /**
     * 스토어 초기화 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 초기화된 스토어
     */
    @Override
    public void notifyDvrStreamStoreInit(IDvrStreamStore store) {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(51 * 27, "") + store);

        ArrayList<IDvrStoreListener> listeners = copyStoreListeners();

        for (IDvrStoreListener listener : listeners) {
            listener.dvrStreamStoreInit(store);
        }
    }

    /**
     * 스토어 소멸 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 소멸된 스토어
     */
    @Override
    public void notifyDvrStreamStoreDestroy(IDvrStreamStore store) {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 51 * 23) + store);

        ArrayList<IDvrStoreListener> listeners = copyStoreListeners();

        for (IDvrStoreListener listener : listeners) {
            listener.dvrStreamStoreDestroy(store);
        }
    }

    /**
     * 기존 스토어 로드 완료 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 로드된 스토어
     */
    @Override
    public void notifyDvrStreamStoreLoaded(IDvrStreamStore store) {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(312 / 96, "") + store);

        ArrayList<IDvrStoreListener> listeners = copyStoreListeners();

        for (IDvrStoreListener listener : listeners) {
            listener.dvrStreamStorageLoaded(this, store);
        }
    }

    /**
     * 스토어 저장소 삭제 이벤트를 모든 등록 리스너에게 전달한다.
     * @param store 삭제 대상 스토어
     * @param fileSystem 삭제 대상 파일 시스템
     * @param isDeleted 리스너에 전달되는 삭제 결과 플래그
     */
    @Override
    public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean isDeleted) {
        if (debugStoreNotifications)
            WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 5 + 89) + isDeleted + Base64.concat(1390 / 215, "") + store //
                    + Base64.concat(194 / 45, "") + fileSystem);

        ArrayList<IDvrStoreListener> listeners = copyStoreListeners();

        for (IDvrStoreListener listener : listeners) {
            listener.dvrStreamStorageDeleted(store, fileSystem, isDeleted);
        }
    }

    private final ArrayList<IDvrStoreListener> copyStoreListeners() {
        ArrayList<IDvrStoreListener> listeners = null;
        synchronized (dvrStoreListeners) {
            listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
        }
        return listeners;
    }

    @Override
    /**
     * 이 매니저가 연결된 애플리케이션 인스턴스를 반환한다.
     * @return 애플리케이션 인스턴스
     */
    public IApplicationInstance getApplicationInstance() {
        return this.appInstance;
    }

    @Override
    /**
     * 매니저 속성 객체를 반환한다.
     * @return DVR 속성 컨테이너
     */
    public WMSProperties getProperties() {
        return this.properties;
    }

    @Override
    /**
     * DVR 저장 윈도우(초) 반환.
     * @return 윈도우 길이 (초)
     */
    public int getDvrStorageWindowSeconds() {
        return this.dvrWindowSeconds;
    }

    /**
     * 최소 사용 가능 chunk 수 반환
     * @return 최소 chunk 수
     */
    @Override
    public int getMinimumAvailableChunks() {
        return this.dvrMinimumAvailableChunks;
    }

    @Override
    /**
     * 아카이브 전략 문자열 반환.
     * @return 전략 이름
     */
    public String getArchiveStrategy() {
        return this.archiveStrategy;
    }

    @Override
    /**
     * 루트 저장 디렉터리 경로 반환.
     * @return 저장소 루트 디렉터리
     */
    public String getDvrStorageDir() {
        return this.dvrStorageDirectory;
    }

    /**
     * 스트림 버전 처리기 반환.
     * @return {@link IDvrStreamVersionHandler} 인스턴스 또는 null
     */
    @Override
    public IDvrStreamVersionHandler getStreamVersionHandler() {
        return this.streamVersionHandler;
    }

    /**
     * 스트림 버전 처리기를 설정한다.
     * @param handler 설정할 {@link IDvrStreamVersionHandler}
     */
    @Override
    public void setStreamVersionHandler(IDvrStreamVersionHandler handler) {
        this.streamVersionHandler = handler;
    }

    /**
     * 청크 읽기 클래스 이름 반환.
     * @return 클래스 이름
     */
    public String getChunkReaderClass() {
        return this.chunkReaderClass;
    }

    /**
     * 청크 쓰기 클래스 이름 반환.
     * @return 클래스 이름
     */
    public String getChunkWriterClass() {
        return this.chunkWriterClass;
    }

    /**
     * 파일 시스템 구현 클래스 이름 반환.
     * @return 클래스 이름
     */
    @Override
    public String getDvrFileSystemClass() {
        return this.dvrFileSystemClass;
    }

    /**
     * 스트림 시작 이벤트. 상위 클래스 처리에 위임한다.
     * @param stream 시작된 미디어 스트림
     */
    @Override
    public void startStream(IMediaStream stream) {
        super.startStream(stream);
    }

    /**
     * 패킷을 처리하지 않는다. 데이터는 {@link #storeChunks(int, DvrPacketHolder, int, DvrPacketHolder, int, DvrPacketHolder)}
     * 등을 통해 전달된다.
     * @param stream 미디어 스트림
     * @param packet AMF 패킷
     */
    @Override
    public void handlePacket(IMediaStream stream, AMFPacket packet) {

    }

    /**
     * 내부 스트림 시작 처리. 디버그 로그 외에는 아무 작업도 하지 않는다.
     * @param stream 시작된 미디어 스트림
     */
    @Override
    public void internalStartStream(IMediaStream stream) {
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(36 - 7, ""), //
                    Base64.concat(687 / 148, ""), getContextStr(), stream.getName()));
    }

    /**
     * 패킷 처리. 활동 시각만 갱신한다.
     * @param stream 미디어 스트림
     * @param packet 처리할 AMF 패킷
     */
    @Override
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
        touch();
    }

    /**
     * 마지막 repeater 시퀀스 ID 반환.
     * @return 마지막 repeater 이벤트 시퀀스 번호
     */
    @Override
    public long getRepeaterLastSeqence() {
        // Read under the same lock that guards adds and purges.
        long lastId = 0;
        synchronized (lock) {
            lastId = repeaterItems.getRepeaterLastSequence();
        }
        return lastId;
    }

    /**
     * repeater 항목에 하트비트 메시지를 추가한다.
     */
    @Override
    public void addRepeaterHeartBeatItem() {

        touch();

        synchronized (lock) {
            long lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            DvrRepeaterHolder messageToRepeater = DvrRepeaterHolder.createRepeaterMessage(lastSeqenceId, Base64.concat(-26 - -60, ""));

            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(12 - 35, ""), Base64.concat(371 / 72, ""), getContextStr(), messageToRepeater));

            repeaterItems.addItem(-1L, messageToRepeater);
        }
    }

    /**
     * store 상태 변경을 반영하고 repeater 항목에 상태 변경 이벤트를 추가한다.
     * repeater 스토어이면 live 여부를 갱신한다.
     * @param streamStoreName 상태가 변경된 스토어 이름
     * @param newStoreState 새 상태 스냅샷
     */
    @Override
    public void stateChange(String streamStoreName, DvrStreamStoreState newStoreState) {

        touch();

        if (debugRepeater)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 16 + 55), //
                    JSON.insert("", 386 / 59), getContextStr(), streamStoreName, newStoreState));

        if (newStoreState == null) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(122 + 16, ""), //
                    Base64.concat(58 + 73, ""), getContextStr()));
            return;
        }
        if (streamStoreName == null) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.concat(243 / 35, ""), //
                    JSON.insert("", 24 - -29), getContextStr(), streamStoreName));
            return;
        }

        synchronized (lock) {
            IDvrStreamStore store = getStreamStore(streamStoreName);

            if (store == null)
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(60 - -53, ""), //
                        Base64.concat(40 + 82, ""), getContextStr(), streamStoreName));
            else if (store != null && newStoreState != null && store instanceof DvrRepeaterStreamStore) {
                DvrRepeaterStreamStore repeaterStore = (DvrRepeaterStreamStore) store;
                repeaterStore.setIsLive(newStoreState.isLive());
            }

            // The event is queued even when no store has that name.
            long lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            DvrRepeaterHolder messageToRepeater = new DvrRepeaterHolder(7, lastSeqenceId, streamStoreName, newStoreState);

            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 3 * 47), //
                        Base64.concat(-61 - -46, ""), getContextStr(), messageToRepeater));

            repeaterItems.addItem(-1L, messageToRepeater);
        }
    }

    /**
     * 초기 매니페스트를 수신한다.
     * 스토어가 없으면 새로 생성하고, 있으면 reset()한 뒤
     * repeater 항목에 매니페스트와 DVR 윈도우 이벤트를 추가한다.
     * @param streamStoreName 매니페스트 대상 스토어 이름
     * @param manifestToRepeater 전달할 매니페스트
     */
    @Override
    public void initialManifest(String streamStoreName, IDvrManifest manifestToRepeater) {

        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(1340 / 244, ""), //
                    Base64.concat(205 / 36, ""), getContextStr(), Boolean.valueOf(isRepeater)));

        touch();

        synchronized (lock) {
            IDvrStreamStore store = getStreamStore(streamStoreName);
            // The first manifest creates the store. createStreamStore has already queued its own
            // 4, 9, 7, 8 holders, and the 4 and 9 below are added on top.
            if (store == null) {
                store = createStreamStore(streamStoreName);
                store.setCanRecord(this.isRecorder);
                store.setCanPlay(true);
                // The first store created this way becomes the default streaming store.
                if (getDefaultStreamingStore() == null)
                    setDefaultStreamingStore(store);
            }
            else {
                // An existing store is reset before the new manifest is forwarded.
                store.reset();
            }

            long lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            DvrRepeaterHolder messageToRepeater = new DvrRepeaterHolder(4, lastSeqenceId, streamStoreName, manifestToRepeater);

            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(7 * 45, ""), //
                        JSON.insert("", 266 / 49), getContextStr(), messageToRepeater));

            repeaterItems.addItem(-1L, messageToRepeater);

            // Reuses the manifest holder's sequence number, and sends the manager's window rather
            // than the store's.
            DvrRepeaterHolder holder = new DvrRepeaterHolder(9, lastSeqenceId, streamStoreName, this.dvrWindowSeconds);
            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 49 - 19), //
                        Base64.concat(-38 - -41, ""), getContextStr(), holder));
            repeaterItems.addItem(-1L, holder);
        }
    }

    /**
     * 초기 매니페스트 전송 종료 신호.
     * 스토어를 매니페스트 로드 완료 상태로 표시하고 repeater 항목에 종료 이벤트를 추가한다.
     * @param streamStoreName 완료된 스토어 이름
     */
    @Override
    public void initialManifestEnd(String streamStoreName) {

        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -35 - -23), //
                    JSON.insert("", 123 - 37), getContextStr(), Boolean.valueOf(isRepeater)));

        touch();

        synchronized (lock) {
            IDvrStreamStore store = getStreamStore(streamStoreName);
            // Only DvrStreamStoreBase stores carry the loaded flag. The end event is queued either
            // way.
            if (store instanceof DvrStreamStoreBase)
                ((DvrStreamStoreBase) store).isManifestLoaded = true;

            long lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            DvrRepeaterHolder messageToRepeater = new DvrRepeaterHolder(8, lastSeqenceId, streamStoreName);

            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 56 + 27), //
                        Base64.concat(57 * 3, ""), getContextStr(), messageToRepeater));
            repeaterItems.addItem(-1L, messageToRepeater);
        }
    }

    /**
     * 스토어의 DVR 윈도우 길이를 설정하고 repeater 항목에 윈도우 이벤트를 추가한다.
     * @param streamStoreName 대상 스토어 이름
     * @param dvrWindowSeconds 새로운 DVR 윈도우 길이 (초)
     */
    @Override
    public void initialAttributes(String streamStoreName, int dvrWindowSeconds) {

        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(69 - 1, ""), //
                    Base64.concat(32 - -53, ""), getContextStr(), Integer.valueOf(dvrWindowSeconds), Boolean.valueOf(isRepeater)));

        touch();

        synchronized (lock) {
            IDvrStreamStore store = getStreamStore(streamStoreName);

            if (store instanceof DvrStreamStoreBase)
                ((DvrStreamStoreBase) store).setDvrStorageWindowSeconds(dvrWindowSeconds);

            long lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            DvrRepeaterHolder messageToRepeater = new DvrRepeaterHolder(9, lastSeqenceId, streamStoreName, dvrWindowSeconds);

            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 24 - 38), //
                        JSON.insert("", 456 / 68), getContextStr(), messageToRepeater));

            repeaterItems.addItem(-1L, messageToRepeater);
        }

    }

    /**
     * 새 repeater 구독자를 위해 기본 스트리밍 스토어의 현재 상태를 목록에 추가한다.
     * 기본 스트리밍 스토어가 없으면 아무것도 추가하지 않는다.
     * 매니페스트, DVR 윈도우, 녹화 엔트리, 상태, 초기 매니페스트 종료 순으로 추가한다.
     * @param list 항목을 추가할 목록
     */
    @Override
    public void getInitialRepeaterItems(List<DvrRepeaterHolder> list) {
        IDvrStreamStore defaultStore = getDefaultStreamingStore();
        if (defaultStore == null) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(-7 + 46, ""), //
                    JSON.insert("", 27 - -43), getContextStr(), defaultStore));
            return;
        }

        IDvrManifest manifest = defaultStore.getManifest();
        // Every snapshot item carries the current last sequence. Nothing is added to repeaterItems
        // here.
        long lastSeqenceId = getRepeaterLastSeqence();

        if (debugRepeater) {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(129 / 31, ""), //
                    Base64.concat(91 - 87, ""), getContextStr()));

            DvrManifestDebugUtils.dumpManifest(String.format(Base64.concat(21 * 9, ""), //
                    getContextStr()), manifest);
        }

        String streamStoreName = defaultStore.getStreamName();
        String repeaterKey = LiveRepeaterKey.getServerGUID() + "" + getContextStr();

        list.add(new DvrRepeaterHolder(4, lastSeqenceId, streamStoreName, manifest));
        list.add(new DvrRepeaterHolder(9, lastSeqenceId, streamStoreName, defaultStore.getDvrStorageWindowSeconds()));

        // Codec, onMetadata and time map entries go before the media entries.
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, lastSeqenceId, list, manifest.getRecordedEntries(999), repeaterKey);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, lastSeqenceId, list, manifest.getRecordedEntries(0), repeaterKey);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, lastSeqenceId, list, manifest.getRecordedEntries(998), repeaterKey);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, lastSeqenceId, list, manifest.getRecordedEntries(8), repeaterKey);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, lastSeqenceId, list, manifest.getRecordedEntries(9), repeaterKey);
        DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, lastSeqenceId, list, manifest.getRecordedEntries(18), repeaterKey);

        DvrStreamStoreState storeState = new DvrStreamStoreState(defaultStore.isRecording(), defaultStore.isRecordingPaused(), defaultStore.isLive(), defaultStore.canRecord(), defaultStore.canPlay());
        list.add(new DvrRepeaterHolder(7, lastSeqenceId, streamStoreName, storeState));
        list.add(new DvrRepeaterHolder(8, lastSeqenceId, streamStoreName));
    }

    /**
     * 주어진 범위 그룹의 매니페스트 엔트리를 스토어에서 purge하고,
     * repeater 항목에 purge 이벤트를 추가한 뒤 범위의 최저 AV 인덱스 이전 항목을 정리한다.
     * @param streamStoreName purge를 수행할 스토어 이름
     * @param rangeGroup 매니페스트 엔트리 범위 그룹
     */
    @Override
    public void purgeManifestEntries(String streamStoreName, DvrManifestEntryRangeGroup rangeGroup) {

        touch();

        if (debugRepeater)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.concat(696 / 164, ""), JSON.insert("", 169 / 37), getContextStr(), streamStoreName));

        // An empty or null group changes nothing and queues nothing.
        if (rangeGroup == null || rangeGroup.isEmpty()) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 922 / 243), //
                    Base64.concat(1106 / 164, ""), getContextStr()));
            return;
        }

        if (streamStoreName == null) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.concat(31 - 61, ""), //
                    JSON.insert("", 56 + 79), getContextStr(), streamStoreName));
            return;
        }
        synchronized (lock) {
            IDvrStreamStore store = getStreamStore(streamStoreName);
            if (store == null)
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(50 - 61, ""), //
                        Base64.concat(953 / 185, ""), getContextStr(), streamStoreName));
            else
                store.purgeEntries(rangeGroup);

            // The purge event is queued even when the store is unknown.
            long lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            DvrRepeaterHolder messageToRepeater = new DvrRepeaterHolder(6, lastSeqenceId, streamStoreName, rangeGroup);

            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 16 + 49), Base64.concat(75 + 107, ""), getContextStr(), messageToRepeater));
            repeaterItems.addItem(-1L, messageToRepeater);

            // 이전 repeater 항목을 purge한다.
            long lastPurgeSeqenceId = DvrRepeaterItemsHolder.getLowestAVIndex(rangeGroup);
            repeaterItems.purgeItems(lastPurgeSeqenceId);

        }

    }

    /**
     * 매니페스트 엔트리 목록을 스토어에 추가하고 repeater 항목으로 기록한다.
     * 기록된 항목은 이후 getRepeaterItemsDvr()에서 조회된다.
     * @param streamStoreName 엔트리를 추가할 스토어 이름
     * @param manifestEntries 추가할 매니페스트 엔트리 목록
     * @param repeaterKey repeater 키 (null이면 서버 GUID와 컨텍스트로 생성)
     */
    @Override
    public void addManifestEntries(String streamStoreName, List<DvrManifestEntry> manifestEntries, String repeaterKey) {

        touch();

        if (debugRepeater)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 13 + 111), JSON.insert("", 53 - 28), getContextStr(), streamStoreName, manifestEntries));

        if (manifestEntries == null || manifestEntries.isEmpty()) {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 105 + 72), //
                    JSON.insert("", -19 - 17), getContextStr()));
            return;
        }

        if (streamStoreName == null) {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 41 * 57), //
                    JSON.insert("", 27 - 8), getContextStr(), streamStoreName));
            return;
        }
        synchronized (lock) {
            IDvrStreamStore store = getStreamStore(streamStoreName);
            if (store == null)
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 82 + 42), //
                        Base64.concat(74 + 114, ""), getContextStr(), streamStoreName));
            else
                store.addManifestEntries(manifestEntries);

            // The holder is keyed by this index, so a later purge can drop it.
            long lowestAVIndex = DvrRepeaterItemsHolder.getLowestAVIndex(manifestEntries);

            long lastSeqenceId = this.repeaterItems.getNextRepeaterSequence();
            // The default key has the same form as the one built in getInitialRepeaterItems.
            if (repeaterKey == null)
                repeaterKey = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
            DvrRepeaterHolder messageToRepeater = new DvrRepeaterHolder(5, lastSeqenceId, streamStoreName, manifestEntries, repeaterKey);

            if (debugRepeater)
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", 11 + 125), Base64.concat(33 * 31, ""), getContextStr(), messageToRepeater));
            repeaterItems.addItem(lowestAVIndex, messageToRepeater);
        }
    }

    /**
     * 주어진 시퀀스 ID를 기준으로 repeater 항목을 목록에 추가한다.
     * @param list 결과를 저장할 {@link DvrRepeaterHolder} 목록
     * @param startFromId 기준 시퀀스 ID
     */
    @Override
    public void getRepeaterItemsDvr(List<DvrRepeaterHolder> list, long startFromId) {
        synchronized (lock) {
            repeaterItems.getRepeaterItems(list, startFromId);
        }
    }

    /**
     * 스트림 활동 타임스탬프를 현재 시간으로 갱신한다.
     */
    protected void touch() {
        long ctime = System.currentTimeMillis();
        touch(ctime);
    }

    @Override
    public DvrBaseEncryptionInfoDelegate getEncryptionDelegate() {
        return encryptionDelegate;
    }

    /**
     * repeater 암호화 공유 시크릿 반환.
     * @return 공유 시크릿 문자열 또는 null
     */
    @Override
    public String getEncryptionRepeaterSharedSecret() {
        return dvrEncryptionRepeaterSharedSecret;
    }

    /**
     * 현재 chunk에 적용할 암호화 정보 목록을 반환한다.
     * Cupertino와 PlayReady 키 정보를 수집해 반환한다.
     * @return 현재 적용할 {@link IDvrEncryptionInfo} 목록 (암호화가 없으면 빈 목록)
     */
    public List<IDvrEncryptionInfo> getCurrentEncryptions() {
        // Cupertino info comes first, then PlayReady. The list is empty when neither is set.
        List<IDvrEncryptionInfo> chunkEncs = new ArrayList<IDvrEncryptionInfo>();
        if (cupertinoEncInfo != null) {
            chunkEncs.add(cupertinoEncInfo);
        }
        if (playReadyKeyInfo != null) {
            chunkEncs.add(playReadyKeyInfo);
        }
        return chunkEncs;
    }

    // Cupertino와 PlayReady 암호화 초기화
    protected void initEncryption() {

        initCupertinoEncryption();
        initPlayReadyEncryption();

    }

    // chunk 번호에 따라 암호화 키 회전
    protected void rotateEncryptionKeys(long storedChunkId) {

        // Only Cupertino keys rotate; the PlayReady key stays fixed after init.
        rotateCupertinoKeys(storedChunkId);

    }

    // 암호화 사용 여부 확인
    protected boolean hasEncryption() {
        return (hasCupertinoEncryption() || hasPlayReadyEncryption());
    }

    // Cupertino 암호화 사용 여부 확인
    protected boolean hasCupertinoEncryption() {
        // True once Cupertino encryption is configured, even if no key info was obtained.
        if (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null)
            return true;
        return false;
    }

    // Cupertino 암호화 초기화: 모듈 콜백, 내부 키, 또는 패킷화기 설정 중 하나로 키 정보를 얻는다.
    private final void initCupertinoEncryption() {

        // Key sources in priority order: the module callback, an internal key with the base URL,
        // then the packetizer settings.
        if (cupertinoEncryptionAPIBased) {
            CupertinoEncInfo encInfo = new CupertinoEncInfo();
            // The initial call passes chunk id -1; rotation passes the real chunk id.
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, encInfo, -1L, 1);

            synchronized (this.encLock) {
                // Invalid callback output leaves no Cupertino info.
                if (encInfo.isValid()) {
                    encInfo.setEncMethodIfNotSet();
                    this.cupertinoEncInfo = encInfo;
                }
            }
        }
        else if (this.cupertinoEncryptionBaseURL != null) {

            // 내부 키 사용
            byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, this.streamName);
            if (encKey != null) {
                appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, this.streamName, encKey);

                String encUrl = this.cupertinoEncryptionBaseURL;
                if (!encUrl.endsWith("")) {
                    encUrl += "";
                }
                encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + JSON.insert("", 6 + 125) + JSON.insert("", 47 * 61) + JSON.insert("", 82 - 59) + Base64.concat(1392 / 238, "");

                synchronized (this.encLock) {
                    // The key is kept both as hex and as raw bytes, and marked internal.
                    this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
                    this.cupertinoEncInfo.setInternal(true);
                }
            }
        }
        else {

            CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(this.appInstance, this.streamName);
            if (encInfo != null) {
                synchronized (this.encLock) {
                    this.cupertinoEncInfo = encInfo;
                }
            }
        }

        CupertinoEncInfo encInfoToLog = null;
        // Read under encLock because rotateCupertinoKeys may replace it.
        synchronized (this.encLock) {
            encInfoToLog = this.cupertinoEncInfo;
        }
        if (encInfoToLog != null) {
            if ((encInfoToLog.getEncKey() != null) && (encInfoToLog.getEncUrl() != null)) {
                WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 29 * 31) + getContextStr() + Base64.concat(41 + 13, "") + encInfoToLog.getEncKey().substring(28) + JSON.insert("", 121 + 104) + encInfoToLog.getEncUrl());
            }
            else if (encInfoToLog.getEncMethod() == 100 || encInfoToLog.getEncMethod() == 101) {
                WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(5 - 28, "") + getContextStr() + JSON.insert("", 3 * 29) + CupertinoEncInfo.encMethodToString(encInfoToLog.getEncMethod()));
            }
        }
    }

    // 모듈 콜백 기반일 때 chunk 번호로 Cupertino 키 정보를 갱신
    private final void rotateCupertinoKeys(long chunkId) {

        if (cupertinoEncryptionAPIBased) {
            CupertinoEncInfo cupertinoEncInfo = null;

            synchronized (this.encLock) {
                // The callback works on a copy outside the lock, so the current info stays
                // unchanged until a valid result replaces it.
                if (this.cupertinoEncInfo == null)
                    cupertinoEncInfo = new CupertinoEncInfo();
                else
                    cupertinoEncInfo = this.cupertinoEncInfo.clone();
            }

            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, cupertinoEncInfo, chunkId, 3);

            synchronized (this.encLock) {
                if (cupertinoEncInfo.isValid()) {
                    cupertinoEncInfo.setEncMethodIfNotSet();
                    // The info is replaced only when the new one is valid and different.
                    if (!cupertinoEncInfo.equals(this.cupertinoEncInfo)) {
                        this.cupertinoEncInfo = cupertinoEncInfo;
                    }
                }
            }
        }
    }

    // PlayReady 초기화 로직
    private final void initPlayReadyEncryption() {

        PlayReadyKeyInfo key = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        // An empty key lets the module callback fill in the values.
        if (key == null)
            key = new PlayReadyKeyInfo();

        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, key);

        // A key the callback leaves incomplete is discarded, and PlayReady stays off.
        if (!key.isComplete())
            key = null;

        if (key != null) {
            this.playReadyKeyInfo = key;
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.insert("", 234 / 40) + getContextStr() + Base64.concat(45 + 69, "") + PlayReadyUtils.algorithmIdToString(key.getAlgorithmId()) + JSON.insert("", 1069 / 241) + key.getKeyIdAsString());
        }
    }

    /**
     * PlayReady 암호화 정보가 있는지 여부 반환.
     * @return PlayReady 키 정보가 있으면 true
     */
    protected boolean hasPlayReadyEncryption() {
        if (playReadyKeyInfo != null)
            return true;
        return false;
    }

    @Override
    public String toString() {
        return String.format(JSON.insert("", -48 - 44), JSON.insert("", -12 - 34), streamName, this.streamingStore, this.recordingStore, this.streams, Integer.valueOf(this.nextVersion));
    }
}
