/*
 * Sets up filter grids and carries their conditions as JSON strings. A condition can be staged per
 * thread with setLocal and read once with getLocal.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;

/**
 * 过滤方案：过滤表格的初始化和条件的序列化
 */
public class SchemeHelper {

    /**
     * 打开表单时暂存的过滤条件，由 afterBindData 取回
     */
    private static final ThreadLocal<String> LOCAL = new ThreadLocal<>();

    /**
     * 暂存过滤条件 JSON
     */
    public static void setLocal(String filter) {
        // Overwrites any value already staged on this thread.
        LOCAL.set(filter);
    }

    /**
     * 取回并清除暂存的过滤条件，没有时为 null
     */
    public static String getLocal() {
        String filter = LOCAL.get();
        // Removing after reading makes each staged value readable once and keeps it from leaking
        // into later work on a pooled thread.
        LOCAL.remove();
        return filter;
    }

    /**
     * 以实体和可选字段初始化过滤表格
     */
    public static void initializeFilterGrid(FilterGrid filterGrid, List<String> fieldKeys, String entityId) {
        filterGrid.setEntityNumber(entityId);
        filterGrid.setFilterFieldKeys(fieldKeys);
    }

    /**
     * 过滤表格当前条件的 JSON 串，没有条件时为空串
     */
    public static String getFilterStr(FilterGrid filterGrid) {
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        // The condition is serialized with SerializationUtils so it can be stored and staged as a
        // string.
        return condition == null ? "" : SerializationUtils.toJsonString(condition);
    }

    /**
     * 打标过滤表格可选的单据（sim_original_bill）字段，可增删
     */
    public static List<String> getFieldKeys() {
        // A new mutable list is built on each call, so callers can add or remove keys without
        // affecting each other.
        return new ArrayList<>(Arrays.asList("billno", "billsourcetype", "biztype", "buyername", "buyertaxno",
                "buyerproperty", "invoicetype", "remark", "materialtype.name"));
    }
}
