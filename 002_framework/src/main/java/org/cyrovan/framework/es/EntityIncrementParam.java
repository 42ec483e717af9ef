package org.cyrovan.framework.es;

import java.io.Serializable;

import lombok.Data;
import org.cyrovan.framework.bean.Sort;

/**
 * 增量(search_after)查询参数
 */
@Data
public class EntityIncrementParam<T extends Serializable> {
    // 排序字段
    private String field;
    // 排序方向
    private Sort sort;
    // 每次获取条数
    private int size;
    // 上一批最后一条的排序值，为null时从头开始
    private T afterValue;
}
