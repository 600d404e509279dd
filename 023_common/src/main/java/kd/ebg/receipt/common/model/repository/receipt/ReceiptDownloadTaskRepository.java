/*
 * Reads and writes receipt download task records of the receipt_download_task entity through the
 * platform's query, load, save and delete helpers. Most finders build one parameterized filter
 * text. For each non-empty argument they append an "and field=? " clause and add its value to a
 * list in the same order. They then cut the first three characters to drop the leading "and"
 * before QFilter.of parses the text. Finders built on QueryServiceHelper.query copy the rows into
 * an array and return null when nothing matches. Finders built on BusinessDataServiceHelper.load
 * return the helper's array directly.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;

/**
 * The class keeps no instance fields, only two constants, so each method's result depends only on
 * its arguments and the stored data.
 */
@Component
public class ReceiptDownloadTaskRepository {
    /**
     * Entity key passed to every query, load, save, delete and count call in this class.
     */
    private static final String ENTITY_NAME= "receipt_download_task";

    //任务单全部字段
    private static final String SELECT_ALL_PROPERTIES = "id,bank_login.number,acc_no.number,bank_version.number,batch_no,trans_date," +
            "status,complete_time,exp_msg,redo,receipt_num,detail_num,custom_id,todays_flag," +
            "modifytime,createtime,match_num,upload_num,upload_flag,detail_flag,defect_type,suggestion," +
            "zip_names,zip_names_tag,file_num,sort";

    /**
     * 根据银行接口对接版本、账号和日期段查询任务单记录
     */
    public DynamicObjectCollection selectByBankVersionAndAccnoAndTransDateBetween(String bankVersion,String accno, Date
            transStartDate, Date transEndDate ){
        // The four conditions are ANDed and both date bounds are inclusive. Only the four listed
        // fields are selected, so callers cannot read status or other columns from these rows. The
        // collection is returned as is, with no null-for-empty conversion.
        DynamicObjectCollection dynamicObjectCollection =QueryServiceHelper.query(ENTITY_NAME, "acc_no, trans_date, bank_login, bank_version",
                new QFilter[]{
                        new QFilter("bank_version.number", "=", bankVersion),
                        new QFilter("acc_no.number","=",accno),
                        new QFilter("trans_date",">=",transStartDate),
                        new QFilter("trans_date","<=",transEndDate)
                }
        );

        return dynamicObjectCollection;
    }

    public DynamicObject selectById(Long id){
        // Loads the task by primary id with a narrower field list than SELECT_ALL_PROPERTIES, so
        // fields such as batch_no, receipt_num or sort are not among those requested.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                "acc_no, trans_date, bank_login, bank_version," +
                        "bank_login.number," +
                        "custom_id, status, redo, exp_msg, complete_time, upload_flag,detail_flag,"+
                        "defect_type,zip_names,zip_names_tag,file_num",
        new QFilter[]{new QFilter("id","=",id)}
        );
        return dynamicObject;
    }

    /**
     *  根据给定的条件查询任务单.
     * @param endDate 查询结束日期
     * @param customId 自定义流水号
     * @return 符合条件的任务单，没有时返回 null
     */
    public DynamicObject[] findByComplexCondition(String accNo, String bankVersionID,String bankLoginID,
                                                  LocalDate startDate, LocalDate endDate,
                                                  Integer status, String customId) {
        // Each optional condition appends "and <field>=? " and adds its value, so placeholders and
        // parameters stay in the same order.
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(accNo)) {
            expression.append("and acc_no.number=?").append(' ');
            paramsList.add(accNo);
        }

        if (StringUtils.isNotEmpty(bankVersionID)) {
            expression.append("and bank_version.number=?").append(' ');
            paramsList.add(bankVersionID);
        }

        if (StringUtils.isNotEmpty(bankLoginID)) {
            expression.append("and bank_login.number=?").append(' ');
            paramsList.add(bankLoginID);
        }

        // 只给了一个日期时按该日期精确匹配
        if ((startDate == null && endDate != null) || (startDate != null && endDate == null)) {
            expression.append("and trans_date=?").append(' ');
            paramsList.add(LocalDateUtil.localDate2Date(startDate != null ? startDate : endDate));
        } else {
            if (startDate != null) {
                expression.append("and trans_date>=?").append(' ');
                paramsList.add(LocalDateUtil.localDate2Date(startDate));
            }
            if (endDate != null) {
                expression.append("and trans_date<=?").append(' ');
                paramsList.add(LocalDateUtil.localDate2Date(endDate));
            }
        }

        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(' ');
            paramsList.add(customId);
        }

        if (status != null) {
            expression.append("and status=?").append(' ');
            // The status is bound as its decimal string, for example Integer 3 becomes "3", the
            // same way the other finders compare status.
            paramsList.add(status.toString());
        }

        String expressionStr = expression.toString();
        // substring(3) removes the "and" of the first clause, so "and acc_no.number=? and status=?
        // " becomes " acc_no.number=? and status=? ". When no argument is set, the string stays
        // empty and is passed on unchanged.
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }


        // QFilter.of binds the values of paramsList to the ? placeholders in list order, which is
        // why every append is paired with exactly one add.
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        DynamicObjectCollection collection = QueryServiceHelper.query(
                ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        // An empty result is reported as null rather than as an empty array, so every caller must
        // null-check.
        if(collection==null||collection.isEmpty()){
            return null;
        }
        // Copies each row into an array of the same size, keeping the order the query returned.
        DynamicObject[] dynamicObjects = new DynamicObject[collection.size()];
        for(int i = 0;i<collection.size();i++){
            dynamicObjects[i]=collection.get(i);
        }
        return dynamicObjects;
    }

    public DynamicObject[] findByBankVersionIDAndTransDateAndCustomId(String bankVersionID,
                                                                      LocalDate transDate,String customId) {
        // With transDate as both bounds, the range branch runs, and equal inclusive bounds match
        // only that day.
        return findByComplexCondition(null, bankVersionID, null,transDate,transDate,
                null,customId);
    }


    public DynamicObject[] findByStatus(Integer status){
        // Only status is set and every other argument is null, so the filter reduces to status=?.
        return  findByComplexCondition(null, null,null,null,null,
                status,null);
    }

    public DynamicObject[] findByAccNoAndBankVersionIDAndTransDateBetween(String accNo,
                                                                          String bankVersionID,
                                                                          LocalDate startDate,
                                                                          LocalDate endDate) {
        // Both dates go to findByComplexCondition, so a single non-null date becomes an exact-day
        // match rather than an open range.
        return findByComplexCondition(accNo, bankVersionID, null,startDate,endDate,
                null,null);
    }

    /**
     * Matches the account and custom_id when they are given, plus an IN over the status codes when
     * the list is non-empty. Returns null when nothing matches.
     */
    public DynamicObject[] findByAccNoAndCoustomIdAndStatusList(String accNo,
                                                                          String customId,List<Integer> statusArray) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(accNo)) {
            expression.append("and acc_no.number=?").append(' ');
            paramsList.add(accNo);
        }
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(' ');
            paramsList.add(customId);
        }
        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        // The IN clause is added only for a non-empty list; an empty list would otherwise produce
        // the text "status in ()".
        if(statusArray!=null&&statusArray.size()>0) {
            // Statuses become strings, so [1, 3] turns into the clause status in ('1','3'), which
            // is a second filter ANDed with the first.
            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
            QFilter filterStatus = QFilter.of(packInOfStrByList("status", statusList));
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    ENTITY_NAME,
                    SELECT_ALL_PROPERTIES,
                    new QFilter[]{filter,filterStatus});
            if(collection==null||collection.isEmpty()){
                return null;
            }
            DynamicObject[] dynamicObjects = new DynamicObject[collection.size()];
            for(int i = 0;i<collection.size();i++){
                dynamicObjects[i]=collection.get(i);
            }
            return dynamicObjects;
        }
        // Without a status list, only the account and custom_id filter applies.
        DynamicObjectCollection collection = QueryServiceHelper.query(
                    ENTITY_NAME,
                    SELECT_ALL_PROPERTIES,
                    new QFilter[]{filter});
        if(collection==null||collection.isEmpty()){
            return null;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[collection.size()];
        for(int i = 0;i<collection.size();i++){
            dynamicObjects[i]=collection.get(i);
        }
        return dynamicObjects;
    }

    /**
     * Follows the same pattern, but results are limited to tasks whose todays_flag is "1" and,
     * when given, to one exact transaction day.
     */
    public DynamicObject[] findTodayByCoustomIdAndStatusListAndBankVersionAndTransDate(String customId,
                                                                                       List<Integer> statusArray,
                                                                                       String bankVersion,
                                                                                       LocalDate transDate) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(' ');
            paramsList.add(customId);
        }
        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(' ');
            paramsList.add(bankVersion);
        }

        if (transDate!=null) {
            expression.append("and trans_date=?").append(' ');
            paramsList.add(LocalDateUtil.localDate2Date(transDate));
        }

        // This clause is always appended, so the expression is never empty and the substring below
        // always runs.
        expression.append("and todays_flag=?").append(' ');
        paramsList.add("1");



        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }

        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        if(statusArray!=null&&statusArray.size()>0) {
            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
            QFilter filterStatus = QFilter.of(packInOfStrByList("status", statusList));
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    ENTITY_NAME,
                    SELECT_ALL_PROPERTIES,
                    new QFilter[]{filter,filterStatus});
            if(collection==null||collection.isEmpty()){
                return null;
            }
            DynamicObject[] dynamicObjects = new DynamicObject[collection.size()];
            for(int i = 0;i<collection.size();i++){
                dynamicObjects[i]=collection.get(i);
            }
            return dynamicObjects;
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(
                ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        if(collection==null||collection.isEmpty()){
            return null;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[collection.size()];
        for(int i = 0;i<collection.size();i++){
            dynamicObjects[i]=collection.get(i);
        }
        return dynamicObjects;
    }

    /**
     * Applies the same filters as findByCoustomIdAndStatusListAndBankVersion, but both query
     * branches sort the rows by sort in descending order.
     */
    public DynamicObject[] findByCustomIdAndStatusListAndBankVersion(String customId,
                                                                           List<Integer> statusArray,String bankVersion) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(' ');
            paramsList.add(customId);
        }
        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(' ');
            paramsList.add(bankVersion);
        }


        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        // Order clause shared by both query calls below.
        String orderBy = "sort desc";
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        if(statusArray!=null&&statusArray.size()>0) {
            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
            QFilter filterStatus = QFilter.of(packInOfStrByList("status", statusList));
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    ENTITY_NAME,
                    SELECT_ALL_PROPERTIES,
                    new QFilter[]{filter,filterStatus},orderBy);
            if(collection==null||collection.isEmpty()){
                return null;
            }
            DynamicObject[] dynamicObjects = new DynamicObject[collection.size()];
            for(int i = 0;i<collection.size();i++){
                dynamicObjects[i]=collection.get(i);
            }
            return dynamicObjects;
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(
                ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray(),orderBy);
        if(collection==null||collection.isEmpty()){
            return null;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[collection.size()];
        for(int i = 0;i<collection.size();i++){
            dynamicObjects[i]=collection.get(i);
        }
        return dynamicObjects;
    }

    /**
     * Applies the same custom_id, bank version and status filters as
     * findByCustomIdAndStatusListAndBankVersion, but requests no ordering. Returns null when
     * nothing matches.
     */
    public DynamicObject[] findByCoustomIdAndStatusListAndBankVersion(String customId,
                                                                           List<Integer> statusArray,String bankVersion) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>();
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(' ');
            paramsList.add(customId);
        }
        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(' ');
            paramsList.add(bankVersion);
        }

        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        if(statusArray!=null&&statusArray.size()>0) {
            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
            QFilter filterStatus = QFilter.of(packInOfStrByList("status", statusList));
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    ENTITY_NAME,
                    SELECT_ALL_PROPERTIES,
                    new QFilter[]{filter,filterStatus});
            if(collection==null||collection.isEmpty()){
                return null;
            }
            DynamicObject[] dynamicObjects = new DynamicObject[collection.size()];
            for(int i = 0;i<collection.size();i++){
                dynamicObjects[i]=collection.get(i);
            }
            return dynamicObjects;
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(
                ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
        if(collection==null||collection.isEmpty()){
            return null;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[collection.size()];
        for(int i = 0;i<collection.size();i++){
            dynamicObjects[i]=collection.get(i);
        }
        return dynamicObjects;
    }

    /**
     * Loads entity objects through BusinessDataServiceHelper.load and returns that array directly,
     * with no null-for-empty conversion. No todays_flag clause is added here.
     */
    public DynamicObject[] findTodayByCoustomIdAndStatusListAndBankVersionAndTransDateAndBankLogin(String customId,
                                                                                       List<Integer> statusArray,
                                                                                       String bankVersion,
                                                                                       LocalDate transDate,
                                                                                                   String bankLogin) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(' ');
            paramsList.add(customId);
        }
        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(' ');
            paramsList.add(bankVersion);
        }
        if (StringUtils.isNotEmpty(bankLogin)) {
            expression.append("and bank_login.number=?").append(' ');
            paramsList.add(bankLogin);
        }

        if (transDate!=null) {
            expression.append("and trans_date=?").append(' ');
            paramsList.add(LocalDateUtil.localDate2Date(transDate));
        }

        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }

        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        if(statusArray!=null&&statusArray.size()>0) {
            List<String> statusList = statusArray.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
            // Here the status IN condition is a QFilter that takes the list as its value, instead
            // of text built by packInOfStrByList.
            QFilter filterStatus = new QFilter("status","in", statusList);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                    ENTITY_NAME,
                    SELECT_ALL_PROPERTIES,
                    new QFilter[]{filter,filterStatus});
            return dynamicObjects;
        }
        return BusinessDataServiceHelper.load(
                ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
    }

    /**
     * Each date bound is optional and independent, so a single date gives an open-ended range.
     * This differs from findByComplexCondition, which turns a single date into an exact-day match.
     */
    public DynamicObject[] findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(String bankVersion,
                                                                                          String customId,
                                                                                          LocalDate startDate,
                                                                                          LocalDate endDate) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(' ');
            paramsList.add(bankVersion);
        }

        if (startDate != null) {
            expression.append("and trans_date>=?").append(' ');
            paramsList.add(LocalDateUtil.localDate2Date(startDate));
        }
        if (endDate != null) {
            expression.append("and trans_date<=?").append(' ');
            paramsList.add(LocalDateUtil.localDate2Date(endDate));
        }
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(' ');
            paramsList.add(customId);
        }


        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }

        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());
        // Results are ordered by file_num, highest first.
        String orderBy = "file_num desc";

        // The loaded entity objects come back sorted and are returned without conversion.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray(),orderBy);
        return dynamicObjects;
    }

    /**
     * Finds finished tasks whose upload_flag is still one of two upload codes. The set can be
     * narrowed by custom_id, bank version and an inclusive date range. Returns null when nothing
     * matches.
     */
    public DynamicObject[] findUnUploadCompleteTaskByBankAndCustomId(String customId,
                                                               String bankVersion,
                                                               LocalDate startDate,
                                                               LocalDate endDate) {
        StringBuilder expression = new StringBuilder();
        List<Object> paramsList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(customId)) {
            expression.append("and custom_id=?").append(' ');
            paramsList.add(customId);
        }

        if (StringUtils.isNotEmpty(bankVersion)) {
            expression.append("and bank_version.number=?").append(' ');
            paramsList.add(bankVersion);
        }

        if (startDate != null) {
            expression.append("and trans_date>=?").append(' ');
            paramsList.add(startDate);
        }
        if (endDate != null) {
            expression.append("and trans_date<=?").append(' ');
            paramsList.add(endDate);
        }


        // The finished-status condition is always appended, with its id bound as a string, so the
        // expression is never empty.
        expression.append("and status=?").append(' ');
        paramsList.add(String.valueOf(TaskStatusEnum.FINISH.getId()));



        String expressionStr = expression.toString();
        if (StringUtils.isNotEmpty(expressionStr)) {
            expressionStr = expression.toString().substring(3);
        }
        QFilter filter = QFilter.of(expressionStr, paramsList.toArray());

        // upload_flag must equal one of the two codes, each compared as a string. This is a
        // separate filter ANDed with the text filter.
        QFilter filter1 = new QFilter("upload_flag","in",Arrays.asList(String.valueOf(UploadTaskStatusEnum.UN_UPLOAD.getId()),
                String.valueOf(UploadTaskStatusEnum.UPLOAD_PROCESSING.getId())));


        DynamicObjectCollection collection = QueryServiceHelper.query(
                ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                new QFilter[]{filter,filter1});
        if(collection==null||collection.isEmpty()){
            return null;
        }
        DynamicObject[] dynamicObjects = new DynamicObject[collection.size()];
        for(int i = 0;i<collection.size();i++){
            dynamicObjects[i]=collection.get(i);
        }
        return dynamicObjects;
    }

    /**
     * Loads by primary key with every field in SELECT_ALL_PROPERTIES. The primitive long cannot be
     * null, unlike the Long taken by selectById.
     */
    public DynamicObject findById(long id) {
        QFilter filter = new QFilter("id", "=", id);
        return BusinessDataServiceHelper.loadSingle(
                ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
    }

    /**
     * 保存任务单
     */
    public void save(DynamicObject dynamicObject){
        // Wraps the single object in an array for the batch save helper.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    public void batchSave(DynamicObject[] dynamicObjects){
        SaveServiceHelper.save(dynamicObjects);
    }

    public void batchUpdate(DynamicObject[] dynamicObjects){
        // Null or empty arrays are skipped, so no update call is made for them.
        if(dynamicObjects!=null&&dynamicObjects.length>0) {
            SaveServiceHelper.update(dynamicObjects);
        }
    }

    /**
     * 更新任务单
     */
    public void update(DynamicObject dynamicObject){
        // A null object is ignored instead of being passed to the helper.
        if(dynamicObject!=null) {
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 删除任务单
     */
    public void delete(String id){
        // Deletes through an id filter only when the id is non-empty; a null or empty id does
        // nothing.
        if (!StringUtils.isEmpty(id)){
            QFilter filter = QFilter.of("id=?", id);
            DeleteServiceHelper.delete(ENTITY_NAME,
                    filter.toArray());
        }
    }

    /**
     * 批量删除任务单
     */
    public void batchDelete(String[] ids){
        // Deletes the given ids through an entity type built from ENTITY_NAME. Null or empty
        // arrays are skipped.
        if(ids!=null&&ids.length>0) {
            DynamicObjectType dynamicObjectType = new DynamicObjectType(ENTITY_NAME);
            DeleteServiceHelper.delete(dynamicObjectType, ids);
        }
    }


    /**
     * 检查任务单是否存在,根据系统接口、账号、查询日期
     */
    public boolean exitsByBankVersionAndAccnoAndTransDate(String bankVersion,String accno, Date queryDate ){

        // Exact-date existence check in which all three conditions must match; no status condition
        // is applied.
        return QueryServiceHelper.exists(ENTITY_NAME,
                new QFilter[]{
                        new QFilter("bank_version.number", "=", bankVersion),
                        new QFilter("acc_no.number","=",accno),
                        new QFilter("trans_date","=",queryDate)
                }
        );

    }


    /**
     * 组装 IN 查询 参数
     */
    public String packInOfStrByList(String filed, List<String> arrayList) {
        // Builds a literal IN clause with each value quoted as text. For example, field "status"
        // and list ["1","3"] give status in ('1','3'). The caller must pass a non-empty list for
        // the clause to hold any values.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(filed).append(" in (");
        for (int i = 0; i < arrayList.size(); i++) {
            String str = arrayList.get(i);
            stringBuilder.append("'");
            stringBuilder.append(str);
            stringBuilder.append("'");

            // The comma is written only between items and never after the last one.
            if (i < arrayList.size() - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }


    /**
     * 把原任务单的 custom_id 更新为新值
     * @param customId   原 custom_id
     * @param newCustomId 新 custom_id
     */
    public void update(String customId,String newCustomId) {
        // Loads every task holding the old custom_id, sets the new value on each, then writes all
        // of them back in one update call.
        DynamicObject[] dynamicObject = findOneById(customId);
        for (DynamicObject row:
                dynamicObject) {
            row.set("custom_id",newCustomId);
        }
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * Returns all tasks that share the given custom_id, not just one, as entity objects that can
     * be saved back.
     */
    public DynamicObject[] findOneById(String customID) {
        QFilter filter = QFilter.of("custom_id=?", customID);
        return BusinessDataServiceHelper.load(
                ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());
    }

    /**
     * Counts the tasks for one bank version, day and custom_id by reading only the id column
     * through a DataSet, instead of loading rows.
     */
    public int countTaskNumByBankVersionIDAndTransDateAndCustomId(String bankVersionId,
                                            LocalDate transDate, String customId) {
        // Values bind positionally in the order custom_id, bank version, date, matching the
        // placeholders in the text.
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=?  and trans_date=?",
                customId, bankVersionId, transDate);
        // Try-with-resources closes the DataSet after counting, even when counting throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReceiptDownloadTaskRepository.class.getName(),
                ENTITY_NAME, "id", filter.toArray(), "")) {
            return ds.count("id", false);
        }

    }

    public int countFinishTaskNumByBankVersionIDAndTransDateAndCustomId(String bankVersionId,
                                                                        LocalDate transDate, String customId) {
        // Same count as the method above, with the extra condition that status equals the finished
        // id given as a string.
        QFilter filter = QFilter.of("custom_id=? and bank_version.number=? and trans_date=? and status=?",
                customId, bankVersionId, transDate, Integer.toString(TaskStatusEnum.FINISH.getId()));
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReceiptDownloadTaskRepository.class.getName(),
                ENTITY_NAME, "id", filter.toArray(), "")) {
            return ds.count("id", false);
        }

    }

    /**
     * Loads every task whose id is in the list in a single call.
     */
    public DynamicObject[] batchFindById(List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        return BusinessDataServiceHelper.load(
                ENTITY_NAME,
                SELECT_ALL_PROPERTIES,
                filter.toArray());

    }

    public DynamicObject[] findByCustomIdAndBankLoginAndTransDateAndStatus(String customId,
                                                                          String bankLoginId,
                                                                          LocalDate startDate,
                                                                          LocalDate endDate,
                                                                          int status) {
        // Delegates with the account and bank version left empty. The int status is boxed and
        // never null, so the status condition is always applied.
        return findByComplexCondition(null, null, bankLoginId, startDate, endDate,
                status, customId);
    }
}
