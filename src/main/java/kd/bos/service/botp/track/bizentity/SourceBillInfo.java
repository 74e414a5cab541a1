/*
 * Holds the source bills that a write-back works on, keeping each bill head and each entry row
 * either as a live DynamicObject or as a serialized string, and takes data-mutex locks on those
 * bills while the write-back runs. Data moves between the two forms through
 * addHeadObjs/addEntryRowObjs, serObjs and deserEntryRows. Callers consume rows page by page with
 * nextPageEntryRowObjs, which removes what it returns. Locks are taken by startNetworkCtrl,
 * through nested calls or a loop, and given back by releaseDataMutex; held ids are kept in
 * mutexDataIds and in a shared cache keyed by a per-thread id. Most data methods synchronize on
 * the instance, the lock methods on lockMutex, so one does not block the other.
 */
package kd.bos.service.botp.track.bizentity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 下推源信息集
 */
public class SourceBillInfo {
    private static final Log log = LogFactory.getLog(SourceBillInfo.class);
    private final static String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    /**
     * mainType's name is the entity key for lock requests and forced releases; subMainType is used
     * to deserialize heads, to key the lock cache and to name the bill in error messages.
     */
    private BillEntityType mainType;
    private BillEntityType subMainType;
    private List<String> selectFields;

    /**
     * A bill id can sit in both head maps; the getters prefer the live object and fall back to the
     * string.
     */
    private Map<Long, DynamicObject> headObjs = new HashMap<>(1);
    private Map<Long, String> headObjStrs = new HashMap<>(1);
    /**
     * Rows are grouped by entry entity type, then keyed by entry primary key; the string map
     * mirrors this layout.
     */
    private Map<EntityType, Map<Long, DynamicObject>> entryRowObjs = new HashMap<>();
    private Map<EntityType, Map<Long, String>> entryRowStrs = new HashMap<>();

    /**
     * Handed out as the live list by getWbLogs, so callers add to it directly.
     */
    private List<BOTPLog> wbLogs = new ArrayList<>();
    private Set<BillCloseItem> billCloseItems = new HashSet<>(1);

    //反写网控项
    private String mutexGroupId = "default_netctrl";
    /**
     * Sent as isStrict in every lock request and release built by createDataMutexParam.
     */
    private boolean mutexStrict = false;
    private boolean isOpenIntentLocks = false;
    /**
     * Source bill ids this instance holds a write-back lock on; requests skip them, and
     * doReleaseDataMutex releases them and clears the set on success.
     */
    private Set<String> mutexDataIds = new HashSet<>();

    /**
     * Monitor for the lock methods only, separate from the instance monitor used by the
     * synchronized data methods.
     */
    private Object lockMutex = new Object();
    // 反写后的操作是否需要新起一个线程执行
    private boolean saveByNewThread = false;

    private IRefrencedataProvider refrencedataProvider;

    /**
     * Page size for nextPageEntryRowObjs.
     */
    private final static int INT_ROWCOUNT = 5000;

    //网控操作key
    private final static String MUTEX_OP_KEY_WRITEBACK = "writeback";

    public final static String MUTEX_GROUP_WRITEBACK = "writeback";

    //网控error code
    private final static String MUTEX_ERROR_CODE = "writeback_datamutex";

    //申请网控锁的最大重试次数
    private int MUTEX_TRY_AGAIN = 30 * 1000;

    //每次重试前的睡眠毫秒数
    private final static int SLEEP_MS = 10;

    //线程重复申请锁的最大次数(带线程)
    private int MAX_SAME_COUNT_MUTEX_ID = 1000 * 10;

    //无线程申请锁的最大次数(无线程)
    private int MAX_SAME_COUNT_BLANK = 50 * 10;

    //当前线程锁id 一个反写请求一个id
    private String thread_mutex_id = null;

    //当前线程各源单据反写网控详细
    private Map<String, SourceBillMutexInfo> thread_mutex_infos = new HashMap<>();

    // true: 递归申请网控锁。 false: 循环申请网控锁。
    private boolean recursionApplyLock = true;

    /**
     * A retry count, not milliseconds. Each retry sleeps SLEEP_MS.
     */
    public int getMUTEX_TRY_AGAIN() {
        return MUTEX_TRY_AGAIN;
    }

    public void setMUTEX_TRY_AGAIN(int MUTEX_TRY_AGAIN) {
        // Both retry paths compare their counter, which starts at 1, against this value; with
        // SLEEP_MS at 10 the default 30000 allows up to roughly 300 s of sleeping before the
        // request gives up.
        this.MUTEX_TRY_AGAIN = MUTEX_TRY_AGAIN;
    }

    public int getMAX_SAME_COUNT_MUTEX_ID() {
        // Threshold on the smallest sameCount among refused bills whose last holder id is set:
        // exactly equal triggers one more request, above it the request fails with a business
        // exception.
        return MAX_SAME_COUNT_MUTEX_ID;
    }

    public void setMAX_SAME_COUNT_MUTEX_ID(int MAX_SAME_COUNT_MUTEX_ID) {
        this.MAX_SAME_COUNT_MUTEX_ID = MAX_SAME_COUNT_MUTEX_ID;
    }

    public SourceBillInfo(BillEntityType mainType, BillEntityType subMainType, List<String> selectFields) {
        // The select field list is stored as passed in.
        this.mainType = mainType;
        this.subMainType = subMainType;
        this.selectFields = selectFields;
    }

    public BillEntityType getMainType() {
        return mainType;
    }

    public BillEntityType getSubMainType() {
        return subMainType;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public synchronized DynamicObject[] getHeadObjs() {
        // Starts with the live heads, then adds a deserialized copy for each serialized head whose
        // id has no live object, so each id appears once.
        List<DynamicObject> objs = new ArrayList<>(headObjs.values());
        if (!headObjStrs.isEmpty()) {
            for (Map.Entry<Long, String> headItem : headObjStrs.entrySet()) {
                if (!headObjs.containsKey(headItem.getKey())) {
                    // Deserialized anew on each call; changes to the result are not written back
                    // to headObjStrs.
                    DynamicObject headObj = deserObj(subMainType, headItem.getValue());
                    objs.add(headObj);
                }
            }
        }

        return objs.toArray(new DynamicObject[0]);
    }

    public synchronized DynamicObject getHeadObj(Long billId) {
        DynamicObject dynamicObject = headObjs.get(billId);
        if (dynamicObject != null) return dynamicObject;
        String str = headObjStrs.get(billId);
        // Returns null when the id is in neither map.
        if (StringUtils.isBlank(str)) return null;
        return deserObj(subMainType, str);
    }

    public synchronized void addHeadObjs(DynamicObject[] headObjs, boolean serObj) {
        // With serObj false the live object is stored and any string for the id is left but
        // shadowed; with true the string replaces the live entry.
        if (headObjs == null) return;
        DataEntitySerializerOption headSerializerOption = getHeadSerializerOption();
        for (DynamicObject headObj : headObjs) {
            // The primary key must be a Long or the cast fails.
            Long billId = (Long) headObj.getPkValue();
            if (!serObj) {
                this.headObjs.put(billId, headObj);
            } else {
                String str = serObj(headObj, headSerializerOption);
                headObjStrs.put(billId, str);
                // Drops any live copy so later reads return the serialized state.
                this.headObjs.remove(billId);
            }
        }
    }

    public synchronized Map<EntityType, Map<Long, DynamicObject>> getEntryRowObjs() {
        // The internal map itself, so callers see and may change the stored live rows.
        return entryRowObjs;
    }

    /**
     * A row read from its serialized form gets its reference data filled here, which rows returned
     * by nextPageEntryRowObjs do not.
     */
    public synchronized DynamicObject getEntryRowObj(EntityType entityType, Long entryId) {
        Map<Long, DynamicObject> longDynamicObjectMap = this.entryRowObjs.get(entityType);
        if (longDynamicObjectMap != null) {
            DynamicObject dynamicObject = longDynamicObjectMap.get(entryId);
            // Live rows win over serialized ones with the same id.
            if (dynamicObject != null) return dynamicObject;
        }

        Map<Long, String> longStringMap = this.entryRowStrs.get(entityType);
        if (longStringMap != null && longStringMap.containsKey(entryId)) {
            String rowStr = longStringMap.get(entryId);
            // Each call yields a new object; the string stays in the map.
            DynamicObject rowObj = deserObj(entityType, rowStr);
            //为了保证功能一致性,在反序列化时填充refence的数据
            getRefrencedataProvider().fillReferenceData(new Object[]{rowObj}, entityType);
            return rowObj;
        }
        return null;
    }

    public synchronized void addEntryRowObjs(EntityType entityType, DynamicObject[] rows, boolean serObj) {
        // Rows with the same type and id replace earlier ones in whichever map serObj selects; the
        // other map is not touched.
        if (rows == null) return;

        if (!serObj) {
            if (!entryRowObjs.containsKey(entityType)) entryRowObjs.put(entityType, new HashMap<>());
            for (DynamicObject row : rows) entryRowObjs.get(entityType).put((Long) row.getPkValue(), row);
        } else {
            DataEntitySerializerOption rowSerializerOption = getRowSerializerOption();
            Map<Long, String> rowStrs = entryRowStrs.get(entityType);
            if (rowStrs == null) {
                rowStrs = new HashMap<>(rows.length);
                entryRowStrs.put(entityType, rowStrs);
            }
            for (DynamicObject row : rows) {
                String str = serObj(row, rowSerializerOption);
                rowStrs.put((Long) row.getPkValue(), str);
            }
        }
    }

    public synchronized Map<EntityType, List<DynamicObject>> nextPageEntryRowObjs() {
        // Returns at most one page of INT_ROWCOUNT rows from a single entry type and removes them
        // from storage: live rows are drained first, serialized rows only when no live row is
        // left. Example: 12000 live rows of one type come back as pages of 5000, 5000 and 2000,
        // then the string rows, then null. HashMap order decides which type goes first.
        EntityType entityType = null;
        //单页行列表
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<EntityType, Map<Long, DynamicObject>> entryItem : entryRowObjs.entrySet()) {
            entityType = entryItem.getKey();
            // Empty maps are skipped, so a type whose rows were paged out earlier does not end the
            // scan.
            if (entryItem.getValue().isEmpty()) continue;
            if (entryItem.getValue().size() >= INT_ROWCOUNT) {
                List<Long> entryIds = new ArrayList<>(entryItem.getValue().size());
                int i = 0;
                for (Map.Entry<Long, DynamicObject> rowItem : entryItem.getValue().entrySet()) {
                    entryIds.add(rowItem.getKey());
                    rows.add(rowItem.getValue());

                    // Stops at exactly INT_ROWCOUNT rows; ids are collected and removed after the
                    // loop, since removing from the map while iterating its entrySet throws
                    // ConcurrentModificationException.
                    if (++i >= INT_ROWCOUNT) break;
                }
                for (Long entryId : entryIds) entryItem.getValue().remove(entryId);

                break;
            } else {
                // Fewer than INT_ROWCOUNT rows: the whole map is returned and emptied in one page.
                rows.addAll(entryItem.getValue().values());
                entryItem.getValue().clear();
                break;
            }
        }
        // Serialized rows are paged only after every live map is empty.
        if (rows.isEmpty()) {
            for (Map.Entry<EntityType, Map<Long, String>> entryItem : entryRowStrs.entrySet()) {
                entityType = entryItem.getKey();
                if (entryItem.getValue().isEmpty()) continue;

                List<Long> entryIds = new ArrayList<>(entryItem.getValue().size());
                int i = 0;
                for (Map.Entry<Long, String> rowItem : entryItem.getValue().entrySet()) {
                    entryIds.add(rowItem.getKey());
                    // Each string is deserialized only when its page is taken, so at most
                    // INT_ROWCOUNT rows are rebuilt per call.
                    DynamicObject rowObj = deserObj(entryItem.getKey(), rowItem.getValue());
                    rows.add(rowObj);

                    if (++i >= INT_ROWCOUNT) break;
                }
                for (Long entryId : entryIds) entryItem.getValue().remove(entryId);
                break;
            }
        }

        // Null, not an empty map, signals that nothing is left.
        if (rows.isEmpty()) return null;

        // entityType is the type of the last scanned map, which is the one that filled the page
        // because each branch breaks right after taking rows.
        Map<EntityType, List<DynamicObject>> map = new HashMap<>();
        map.put(entityType, rows);

        return map;
    }

    public synchronized void serObjs() {
        // Moves all live heads and rows into string form and leaves both live maps empty.
        DataEntitySerializerOption headSerializerOption = getHeadSerializerOption();
        for (Map.Entry<Long, DynamicObject> head : headObjs.entrySet()) {
            DynamicObject headObj = head.getValue();
            for (Map.Entry<EntityType, Map<Long, DynamicObject>> entry : entryRowObjs.entrySet()) {
                // Before a head is serialized, its entry collections for every type held in
                // entryRowObjs are emptied, deleted rows included, so those rows are stored once,
                // in entryRowStrs, and not inside the head string. This changes the live head
                // objects; collections of other types stay in the head string.
                DynamicObjectCollection rows = headObj.getDynamicObjectCollection(entry.getKey().getName());
                rows.clear();
                rows.getDeleteRows().clear();
            }

            String str = serObj(head.getValue(), headSerializerOption);
            // An earlier string for the same id is overwritten.
            headObjStrs.put(head.getKey(), str);
        }
        headObjs.clear();
        headObjs = new HashMap<>(1);

        DataEntitySerializerOption rowSerializerOption = getRowSerializerOption();
        for (Map.Entry<EntityType, Map<Long, DynamicObject>> mapItem : entryRowObjs.entrySet()) {
            // Row strings are merged into any strings already held for the type; equal ids
            // overwrite.
            if (!entryRowStrs.containsKey(mapItem.getKey())) entryRowStrs.put(mapItem.getKey(), new HashMap<>());

            Map<Long, String> rowStrs = entryRowStrs.get(mapItem.getKey());
            for (Map.Entry<Long, DynamicObject> rowItem : mapItem.getValue().entrySet()) {
                String str = serObj(rowItem.getValue(), rowSerializerOption);
                rowStrs.put(rowItem.getKey(), str);
            }
            mapItem.getValue().clear();
        }
        entryRowObjs.clear();
        // A map obtained earlier from getEntryRowObjs stays the cleared old instance and no longer
        // tracks this object's rows.
        entryRowObjs = new HashMap<>();
    }

    private String serObj(DynamicObject obj, DataEntitySerializerOption option) {
        return DataEntitySerializer.serializerToString(obj, option);
    }

    public synchronized void deserEntryRows() {
        // Turns every serialized row back into a live row, overwriting live rows of the same id,
        // and empties each string map while keeping its type key. Heads stay serialized, and
        // reference data is not filled here.
        for (Map.Entry<EntityType, Map<Long, String>> mapItem : entryRowStrs.entrySet()) {
            if (!entryRowObjs.containsKey(mapItem.getKey())) entryRowObjs.put(mapItem.getKey(), new HashMap<>());

            Map<Long, DynamicObject> rowObjs = entryRowObjs.get(mapItem.getKey());
            for (Map.Entry<Long, String> rowItem : mapItem.getValue().entrySet()) {
                DynamicObject rowObj = deserObj(mapItem.getKey(), rowItem.getValue());
                rowObjs.put(rowItem.getKey(), rowObj);
            }
            mapItem.getValue().clear();
        }
    }

    private DynamicObject deserObj(EntityType entityType, String str) {
        return (DynamicObject) DataEntitySerializer.deSerializerFromString(str, entityType);
    }

    private DataEntitySerializerOption getHeadSerializerOption() {
        // Head and row options are identical: entity state and collection properties are kept,
        // complex properties and type info are left out, so deserObj needs the entity type passed
        // in.
        DataEntitySerializerOption headSerializerOption = new DataEntitySerializerOption();
        headSerializerOption.setIncludeDataEntityState(true);
        headSerializerOption.setIncludeComplexProperty(false);
        headSerializerOption.setIncludeCollectionProperty(true);
        headSerializerOption.setIncludeType(false);
        return headSerializerOption;
    }

    private DataEntitySerializerOption getRowSerializerOption() {
        DataEntitySerializerOption rowSerializerOption = new DataEntitySerializerOption();
        rowSerializerOption.setIncludeDataEntityState(true);
        rowSerializerOption.setIncludeComplexProperty(false);
        rowSerializerOption.setIncludeCollectionProperty(true);
        rowSerializerOption.setIncludeType(false);
        return rowSerializerOption;
    }

    public Set<BillCloseItem> getBillCloseItems() {
        // Not synchronized and returns the live set.
        return billCloseItems;
    }

    public synchronized void addBillCloseItem(BillCloseItem billCloseItem) {
        // Duplicates are dropped according to BillCloseItem's equals and hashCode.
        billCloseItems.add(billCloseItem);
    }


    public List<BOTPLog> getWbLogs() {
        return wbLogs;
    }

    public String getMutexGroupId() {
        return mutexGroupId;
    }

    public void setMutexGroupId(String mutexGroupId) {
        this.mutexGroupId = mutexGroupId;
    }

    public boolean isMutexStrict() {
        return mutexStrict;
    }

    public void setMutexStrict(boolean mutexStrict) {
        this.mutexStrict = mutexStrict;
    }

    public Set<String> getMutexDataIds() {
        return mutexDataIds;
    }

    public void addMutexDataIds(String billId) {
        // Not synchronized; within this class it is called only while lockMutex is held.
        mutexDataIds.add(billId);
    }

    private String getThread_mutex_id() {
        // Fetched once through ThreadCache under a fixed key, with a newly generated string id as
        // the loader, then kept in the field so this instance always uses the same id. It tags the
        // lock cache entries and is compared in refreshMutexInfos to tell this thread's locks from
        // others'.
        if (this.thread_mutex_id != null) return this.thread_mutex_id;

        this.thread_mutex_id = ThreadCache.get("botp_sourcebillinfo_thread_mutex_id", new CacheLoader<String>() {
            @Override
            public String load() {
                return DBServiceHelper.genStringId();
            }
        });

        return this.thread_mutex_id;
    }


    /**************************************网控操作BEGIN******************************************/
    /**
     * 起动网络控制
     *
     * @param srcBillIds 源单id集
     */
    public void startNetworkCtrl(Set<String> srcBillIds) {
        // An empty set returns at once; a null set throws here.
        if (srcBillIds.isEmpty()) {
            log.info("return, srcBillIds.isEmpty");
            return;
        }
        // Holding lockMutex keeps two lock requests on this instance from running at once and
        // sharing mutexDataIds and thread_mutex_infos.
        synchronized (lockMutex) {
            // The counter starts at 1 and is compared with MUTEX_TRY_AGAIN in both paths.
            int try_again = 1;
            if (!this.recursionApplyLock)
                doStartNetworkCtrlNoRec(srcBillIds, try_again);
            else
                doStartNetworkCtrl(srcBillIds, try_again);
        }
    }

    /**
     * 释放网控数据对象锁
     *
     * @param errMsg 释放失败时写入的错误信息
     */
    public boolean releaseDataMutex(StringBuilder errMsg) {
        synchronized (lockMutex) {
            // Runs under the same monitor as startNetworkCtrl, so a release never overlaps a
            // request on this instance.
            return doReleaseDataMutex(errMsg);
        }
    }

    private void doStartNetworkCtrl(Set<String> srcBillIds, int try_again) {
        // One request attempt; on refusal it hands over to doStartNetworkCtrlAgain, which calls
        // back here, so retries nest and carry try_again along.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
        for (String objId : srcBillIds) {
            // Bills already locked by this instance are not requested again.
            if (this.mutexDataIds.contains(objId)) continue;

            Map<String, Object> requireParam = createDataMutexParam(objId);
            mutexRequireList.add(requireParam);
        }

        Set<String> failIds = new HashSet<>();
        Set<String> successIds = new HashSet<>();
        // The lock calls run with the current transaction suspended, so lock state is not tied to
        // its commit or rollback.
        try (TXHandle h = TX.notSupported()) {
            try (DataMutex dataMutex = DataMutex.create();) {
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                log.info(buildRequireMutexLog(srcBillIds, mutexResult));

                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean ret = mutexItem.getValue();
                    // A granted lock is recorded at once, so a later exception still leaves it in
                    // mutexDataIds for release.
                    if (ret)
                        //申请锁成功
                        {
                            successIds.add(objId);
                            addMutexDataIds(objId);
                        }
                    else {
                        // A refusal for a bill this instance already holds is ignored.
                        if (this.mutexDataIds.contains(objId)) continue;

                        //申请锁失败
                        failIds.add(objId);
                    }
                }

                // Granted ids go into the shared cache under this thread's mutex id and the sub
                // main type name, which refreshMutexInfos reads back.
                if (!successIds.isEmpty())
                    //放入缓存
                    SourceBillMutexInfo.putSourceBillMutexCache(getThread_mutex_id(), getSubMainType().getName(),
                            successIds.toArray(new String[]{}));
            } catch (IOException e) {
                ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "SourceBillInfo_1", "bos-mservice-botp", new Object[0]), e.getMessage()));
                // An I/O error while creating, using or closing the mutex becomes a KDException.
                throw new KDException(e, ec, new Object[0]);
            }
        }

        // Example: with MUTEX_TRY_AGAIN at 30000, a call made with try_again 30000 that still has
        // refusals throws the concurrency error instead of retrying.
        if (!failIds.isEmpty()) {
            //有源单申请锁失败
            if (try_again >= MUTEX_TRY_AGAIN) {
                String msg = String.format(ResManager.loadKDString("并发冲突，反写【%s】申请互斥锁失败，请稍后再试。", "SourceBillInfo_0", "bos-mservice-botp", new Object[0])
                        , this.subMainType.getDisplayName().toString());
                throw new KDBizException(new ErrorCode(MUTEX_ERROR_CODE, msg), new Object[0]);
            } else {
                //等待，并再次尝试申请互斥锁
                doStartNetworkCtrlAgain(failIds, try_again);
            }
        }
    }

    /**
     * Loop form of the retry: each pass requests every bill not yet held, then sleeps and applies
     * the same thresholds as doStartNetworkCtrlAgain, but the re-request happens at the top of the
     * next pass instead of in a nested call.
     */
    private void doStartNetworkCtrlNoRec(Set<String> srcBillIds, int try_again) {
        Set<String> failIds = new HashSet<>();
        while (try_again < MUTEX_TRY_AGAIN) {
            // Held ids are skipped inside batchRequireMutex, so only still-refused bills are asked
            // for again.
            failIds = batchRequireMutex(srcBillIds);
            if (failIds.isEmpty()) break;

            // 申请网控锁失败，次数+1
            try_again++;

            //等待
            sleep();

            // 刷新申请网控锁失败的锁信息
            Map<String, SourceBillMutexInfo> mutexInfos = refreshMutexInfos(failIds);
            // If every refused bill last belonged to this thread's own mutex id, the loop ends
            // without further requests.
            if (mutexInfos.isEmpty()) break;

            // The smallest sameCount across refused bills decides the action, so one bill with a
            // low count holds back the whole batch.
            int sameCount = getSameCount(mutexInfos);
            if (isBlankLastThreadMutexId(mutexInfos)) {
                // Example with the default 500, all holders blank: a smallest count of 499 waits
                // for the next pass, 500 force-releases due locks, 501 throws.
                if (sameCount < MAX_SAME_COUNT_BLANK) {
                    // 不操作
                } else if (sameCount == MAX_SAME_COUNT_BLANK) {
                    // 申请网控锁，如果超时强制释放重新申请
                    clearOverTimeMutex(mutexInfos);
                } else {
                    log.info("SourceBillInfo.doStartNetworkCtrl() failed: curr_thread_mutex_id is null, try again " + try_again);
                    //抛出异常
                    String msg = String.format(ResManager.loadKDString("并发冲突，反写【%s】申请互斥锁失败，请稍后再试。", "SourceBillInfo_0", "bos-mservice-botp", new Object[0])
                            , this.subMainType.getDisplayName().toString());
                    throw new KDBizException(new ErrorCode(MUTEX_ERROR_CODE, msg), new Object[0]);
                }
            } else if (sameCount == MAX_SAME_COUNT_MUTEX_ID) {
                // 不操作
            } else if (sameCount > MAX_SAME_COUNT_MUTEX_ID) {
                log.info("SourceBillInfo.doStartNetworkCtrl() failed: curr_thread_mutex_id is not null, try again " + try_again);
                //抛出异常
                String msg = String.format(ResManager.loadKDString("并发冲突，反写【%s】申请互斥锁失败，请稍后再试。", "SourceBillInfo_0", "bos-mservice-botp", new Object[0])
                        , this.subMainType.getDisplayName().toString());
                throw new KDBizException(new ErrorCode(MUTEX_ERROR_CODE, msg), new Object[0]);
            } else if (try_again >= MUTEX_TRY_AGAIN) {
                // 申请尝试失败并且重试申请网控锁次数大于等于规定次数最大值
                String msg = String.format(ResManager.loadKDString("并发冲突，反写【%s】申请互斥锁失败，请稍后再试。", "SourceBillInfo_0", "bos-mservice-botp", new Object[0])
                        , this.subMainType.getDisplayName().toString());
                throw new KDBizException(new ErrorCode(MUTEX_ERROR_CODE, msg), new Object[0]);
            } else {
                // Some bill has a known holder and no limit is hit: due locks are force-released,
                // then the next pass requests again.
                clearOverTimeMutex(mutexInfos);
            }
        }
    }

    /**
     * 批量申请网控锁
     *
     * @param srcBillIds 源单id
     * @return 申请失败的源单id
     */
    private Set<String> batchRequireMutex(Set<String> srcBillIds) {
        // 参数集
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
        // Same request and bookkeeping as doStartNetworkCtrl, returning the refused ids instead of
        // retrying.
        for (String objId : srcBillIds) {
            if (this.mutexDataIds.contains(objId)) continue;

            Map<String, Object> requireParam = createDataMutexParam(objId);
            mutexRequireList.add(requireParam);
        }

        // 申请结果
        Set<String> failIds = new HashSet<>();
        Set<String> successIds = new HashSet<>();
        try (TXHandle h = TX.notSupported()) {
            try (DataMutex dataMutex = DataMutex.create();) {
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                log.info(buildRequireMutexLog(srcBillIds, mutexResult));

                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean ret = mutexItem.getValue();
                    if (ret)
                        //申请锁成功
                        {
                            successIds.add(objId);
                            addMutexDataIds(objId);
                        }
                    else {
                        if (this.mutexDataIds.contains(objId)) continue;

                        //申请锁失败
                        failIds.add(objId);
                    }
                }

                if (!successIds.isEmpty())
                    //放入缓存
                    SourceBillMutexInfo.putSourceBillMutexCache(getThread_mutex_id(), getSubMainType().getName(),
                            successIds.toArray(new String[]{}));
            } catch (IOException e) {
                ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "SourceBillInfo_1", "bos-mservice-botp", new Object[0]), e.getMessage()));
                throw new KDException(e, ec, new Object[0]);
            }
        }

        // Empty means every requested bill is now held.
        return failIds;
    }

    private void doStartNetworkCtrlAgain(Set<String> srcBillIds, int try_again) {
        // Each pass raises try_again first, so when it reaches MUTEX_TRY_AGAIN the last branch
        // makes a final request, and that nested call throws if bills are still refused.
        while (try_again < MUTEX_TRY_AGAIN) {
            // 申请网控锁失败，次数+1
            try_again++;
            //等待
            sleep();

            // 刷新申请网控锁失败的锁信息
            Map<String, SourceBillMutexInfo> mutexInfos = refreshMutexInfos(srcBillIds);
            // Empty when every refused bill last belonged to this thread's own mutex id; the
            // method then returns without requesting those bills.
            if (mutexInfos.isEmpty()) break;

            // Minimum across bills, see getSameCount.
            int sameCount = getSameCount(mutexInfos);
            if (isBlankLastThreadMutexId(mutexInfos)) {
                if (sameCount < MAX_SAME_COUNT_BLANK) {
                    // 递归申请网控锁
                    doStartNetworkCtrl(mutexInfos.keySet(), try_again);
                    // Each branch that calls doStartNetworkCtrl breaks afterwards, since the
                    // nested call runs the remaining retries itself.
                    break;
                } else if (sameCount == MAX_SAME_COUNT_BLANK) {
                    // 申请网控锁，如果超时强制释放重新申请
                    clearOverTimeMutex(mutexInfos);
                    // 递归申请网控锁
                    doStartNetworkCtrl(mutexInfos.keySet(), try_again);
                    break;
                } else {
                    log.info("SourceBillInfo.doStartNetworkCtrl() failed: curr_thread_mutex_id is null, try again " + try_again);
                    //抛出异常
                    String msg = String.format(ResManager.loadKDString("并发冲突，反写【%s】申请互斥锁失败，请稍后再试。", "SourceBillInfo_0", "bos-mservice-botp", new Object[0])
                            , this.subMainType.getDisplayName().toString());
                    throw new KDBizException(new ErrorCode(MUTEX_ERROR_CODE, msg), new Object[0]);
                }
            } else if (sameCount == MAX_SAME_COUNT_MUTEX_ID) {
                // 递归申请网控锁
                doStartNetworkCtrl(mutexInfos.keySet(), try_again);
                // Only the exact value MAX_SAME_COUNT_MUTEX_ID re-requests here; lower counts fall
                // through to the later branches.
                break;
            } else if (sameCount > MAX_SAME_COUNT_MUTEX_ID) {
                log.info("SourceBillInfo.doStartNetworkCtrl() failed: curr_thread_mutex_id is not null, try again " + try_again);
                //抛出异常
                String msg = String.format(ResManager.loadKDString("并发冲突，反写【%s】申请互斥锁失败，请稍后再试。", "SourceBillInfo_0", "bos-mservice-botp", new Object[0])
                        , this.subMainType.getDisplayName().toString());
                throw new KDBizException(new ErrorCode(MUTEX_ERROR_CODE, msg), new Object[0]);
            } else if (try_again >= MUTEX_TRY_AGAIN) {
                // 申请尝试失败并且重试申请网控锁次数大于等于规定次数最大值
                // 递归申请网控锁
                doStartNetworkCtrl(mutexInfos.keySet(), try_again);
                break;
            } else {
                // Lower counts with attempts left only force-release due locks and loop without a
                // request; with the defaults the refused bills are asked for again only when the
                // count equals 10000 or try_again reaches 30000, about 300 s of sleeping.
                clearOverTimeMutex(mutexInfos);
            }
        }
    }

    /**
     * 刷新申请网控锁失败的锁的信息
     *
     * @param srcBillIds 源单id
     * @return 需再次申请的源单锁信息
     */
    private Map<String, SourceBillMutexInfo> refreshMutexInfos(Set<String> srcBillIds) {
        Map<String, SourceBillMutexInfo> mutexInfos = new HashMap<>(srcBillIds.size());
        List<String> requireAgainBillIds = new ArrayList<>(srcBillIds.size());
        for (String srcBillId : srcBillIds) {
            // Lock info objects persist in thread_mutex_infos across retries, one per bill id, and
            // are refreshed from the cache on each call.
            SourceBillMutexInfo sourceBillMutexInfo = thread_mutex_infos.get(srcBillId);
            if (sourceBillMutexInfo == null) {
                sourceBillMutexInfo = new SourceBillMutexInfo();
                thread_mutex_infos.put(srcBillId, sourceBillMutexInfo);
            }
            // 从缓存获取最新信息
            sourceBillMutexInfo.getSourceBillMutexCache(getSubMainType().getName(), srcBillId);

            // 不一致，放入最新申请失败的网控锁信息集合，再次申请
            if (!StringUtils.equals(sourceBillMutexInfo.getLastThreadMutexId(), getThread_mutex_id())) {
                // The bill's last holder differs from this thread's id, so it stays in the retry
                // set.
                mutexInfos.put(srcBillId, sourceBillMutexInfo);
            }
            // 一致说明错误
            else {
                // The bill is recorded as last held by this very thread id; it is dropped from the
                // retry set and only reported in the warning below.
                requireAgainBillIds.add(srcBillId);
            }
        }
        if (!requireAgainBillIds.isEmpty()) {
            // Uses the main type's display name when set, otherwise its entity name.
            log.warn(String.format("在同一个事务中，重复申请%s(%s)单的反写网控，说明在事务中先后重复反写同一源单，前面的反写结果可能会被覆盖；问题单据共%s张，单据内码：%s"
                    , this.getMainType().getDisplayName() != null ? this.getMainType().getDisplayName().toString() : this.getMainType().getName()
                    , this.getMainType().getName()
                    , requireAgainBillIds.size(), StringUtils.join(requireAgainBillIds.toArray(), ",")));
        }
        return mutexInfos;
    }

    /**
     * 判断所有锁信息的最后持有线程锁id是否均为空
     *
     * @param mutexInfos 申请网控错误信息
     */
    private boolean isBlankLastThreadMutexId(Map<String, SourceBillMutexInfo> mutexInfos) {
        // An empty map counts as all blank; callers only pass non-empty maps.
        for (SourceBillMutexInfo mutexInfo : mutexInfos.values()) {
            if (StringUtils.isNotBlank(mutexInfo.getLastThreadMutexId()))
                return false;
        }
        return true;
    }

    /**
     * 获取各锁信息中的最小重复次数
     *
     * @param mutexInfos 申请网控错误信息
     */
    private int getSameCount(Map<String, SourceBillMutexInfo> mutexInfos) {
        // Example: counts 3, 7 and 5 give 3; an empty map gives 0.
        int sameCount = 0;
        if (!mutexInfos.isEmpty())
            sameCount = mutexInfos.entrySet().iterator().next().getValue().getSameCount();

        for (SourceBillMutexInfo mutexInfo : mutexInfos.values()) {
            if (sameCount > mutexInfo.getSameCount())
                sameCount = mutexInfo.getSameCount();
        }
        return sameCount;
    }

    /**
     * 强制释放申请网控锁，如果超时或者次数判断是否清除申请超时的网控锁
     *
     * @param mutexInfos 申请网控错误信息
     */
    private void clearOverTimeMutex(Map<String, SourceBillMutexInfo> mutexInfos) {
        try (DataMutex dataMutex = DataMutex.create();) {
            for (Map.Entry<String, SourceBillMutexInfo> mutexInfo : mutexInfos.entrySet()) {
                // A bill is force-released when its info reports over max time, or when it has no
                // recorded holder and its count has reached MAX_SAME_COUNT_BLANK; others are left
                // alone.
                if (mutexInfo.getValue().isOverMaxTime() ||
                        (StringUtils.isBlank(mutexInfo.getValue().getLastThreadMutexId())
                                && mutexInfo.getValue().getSameCount() >= MAX_SAME_COUNT_BLANK)) {
                    String srcBillId = mutexInfo.getKey();
                    //强制释放网控操作
                    boolean success = dataMutex.forcerelease(srcBillId, this.getMainType().getName(), MUTEX_OP_KEY_WRITEBACK);
                    // Only a successful forced release drops the bill's cache entry; the bill is
                    // not added to mutexDataIds here, so the next request must still win it.
                    if (success) {
                        //释放成功，删除当前单据缓存
                        SourceBillMutexInfo.removeSourceBillMutexCache(getSubMainType().getName(),
                                new String[]{srcBillId});
                        log.info(String.format("某一固定线程长时间持有反写网控，导致其他线程被阻塞，强制释放：%s, %s", this.getMainType().getName(), srcBillId));
                    }
                }
            }
        } catch (IOException e) {
            // I/O errors here are only logged, so the retry goes on.
            log.error(e);
        }
    }

    /**
     * 睡眠
     */
    private void sleep() {
        try {
            // An interrupt ends this sleep early and is swallowed, so the caller simply retries
            // sooner.
            Thread.sleep(SLEEP_MS);
        } catch (InterruptedException e) {
            // 不进行处理
        }
    }

    /**
     * 构建网控申请参数
     *
     * @param billId 主表id
     */
    private Map<String, Object> createDataMutexParam(String billId) {
        // The same keys serve requests and releases, so a release matches the request made with
        // the same group, entity key and operation.
        Map<String, Object> requireParam = new HashMap<>();
        requireParam.put("dataObjId", billId);
        requireParam.put("groupId", getMutexGroupId());
        // Locks use the main type's name, while the cache and the logs use the sub main type's
        // name.
        requireParam.put("entityKey", getMainType().getName());
        requireParam.put("operationKey", MUTEX_OP_KEY_WRITEBACK);
        requireParam.put("isStrict", isMutexStrict());
        requireParam.put("isOpenIntentLocks", isOpenIntentLocks());
        return requireParam;
    }


    /**
     * 构建申请网控返回日志
     *
     * @param srcBillIds  申请网控的源单id
     * @param mutexResult 网控返回结果
     */
    private String buildRequireMutexLog(Set<String> srcBillIds, Map<String, Boolean> mutexResult) {
        // Logs only the count and the first id; srcBillIds must be non-empty or iterator().next()
        // throws.
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("dataMutex.batchrequire(");
        logMsg.append(getSubMainType().getName()).append(",");
        logMsg.append(getMutexGroupId()).append(",");
        logMsg.append(MUTEX_OP_KEY_WRITEBACK).append(",");
        logMsg.append(srcBillIds.size()).append(",");
        logMsg.append(srcBillIds.iterator().next());
        logMsg.append("), ");
        if (mutexResult == null) {
            logMsg.append("return null");
        } else {
            logMsg.append("return ");
            logMsg.append(SerializationUtils.toJsonString(mutexResult));
        }
        return logMsg.toString();
    }

    /**
     * 构建释放网控锁日志
     */
    private String buildReleaseMutexLog() {
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("dataMutex.batchRelease(");
        logMsg.append(getSubMainType().getName()).append(",");
        logMsg.append(getMutexGroupId()).append(",");
        logMsg.append(MUTEX_OP_KEY_WRITEBACK).append(",");
        logMsg.append(getMutexDataIds().size()).append(",");
        // Only called when mutexDataIds is non-empty, so next() has an element.
        logMsg.append(getMutexDataIds().iterator().next());
        logMsg.append(")");
        return logMsg.toString();
    }

    /**
     * 释放网控申请锁
     *
     * @param errMsg 释放失败时写入的错误信息
     * @return 是否释放成功
     */
    private boolean doReleaseDataMutex(StringBuilder errMsg) {
        // Nothing held means success with no call to the mutex service.
        if (this.getMutexDataIds().isEmpty()) return true;

        List<Map<String, Object>> mutexRequireList = new ArrayList<>(this.getMutexDataIds().size());
        for (String billId : this.getMutexDataIds()) {
            Map<String, Object> requireParam = createDataMutexParam(billId);
            mutexRequireList.add(requireParam);
        }
        try (DataMutex dataMutex = DataMutex.create();) {
            // Releases every held bill in one batch call.
            dataMutex.batchRelease(mutexRequireList);
        } catch (IOException e) {
            // On failure the message is appended to errMsg and false is returned; the ids stay in
            // mutexDataIds, so a later call can try again.
            errMsg.append(ResManager.loadKDString("释放数据对象互斥锁出错: ", "SourceBillInfo_2", "bos-mservice-botp", new Object[0])).append(e.getMessage());
            return false;
        } finally {
            // Runs on success and failure alike: cache entries for all held ids are removed and
            // the release is logged before the ids are cleared.
            SourceBillMutexInfo.removeSourceBillMutexCache(getSubMainType().getName(),
                    getMutexDataIds().toArray(new String[]{}));
            log.info(buildReleaseMutexLog());
        }
        // Cleared only after a release that raised no I/O error.
        this.getMutexDataIds().clear();
        return true;
    }
    /**************************************网控操作END******************************************/

    private IRefrencedataProvider getRefrencedataProvider() {
        // Created on first use; it loads reference data through
        // BusinessDataServiceHelper.loadRefence. Within this class only the synchronized
        // getEntryRowObj calls it.
        if (this.refrencedataProvider == null) {
            this.refrencedataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                }
            };
        }
        return this.refrencedataProvider;
    }

    public boolean isOpenIntentLocks() {
        return isOpenIntentLocks;
    }

    public void setOpenIntentLocks(boolean openIntentLocks) {
        // Sent as isOpenIntentLocks in every lock request built after this call.
        isOpenIntentLocks = openIntentLocks;
    }

    public boolean isSaveByNewThread() {
        return saveByNewThread;
    }

    public void setSaveByNewThread(boolean saveByNewThread) {
        // Only stored and returned here.
        this.saveByNewThread = saveByNewThread;
    }

    public boolean isRecursionApplyLock() {
        return recursionApplyLock;
    }

    /**
     * 递归调用
     *
     * @param recursionApplyLock true: 递归申请网控锁。 false: 循环申请网控锁。
     */
    public void setRecursionApplyLock(boolean recursionApplyLock) {
        // Takes effect on the next startNetworkCtrl call; true selects the nested retry path,
        // false the loop path.
        this.recursionApplyLock = recursionApplyLock;
    }
}
