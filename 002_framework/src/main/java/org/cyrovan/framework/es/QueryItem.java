/*
 * Describes one Elasticsearch query condition and converts it to a QueryBuilder. Each static
 * factory fills one criterion field on a new item, and toQueryBuilder checks those fields in a
 * fixed priority order, returning the first match. The free-text string queries are checked first
 * and need no field. Every other criterion reads the field name, so it needs a non-null field. If
 * no criterion is usable, toQueryBuilder logs the item as JSON and throws a StatusException.
 */
package org.cyrovan.framework.es;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.cyrovan.framework.code.StatusInfo;
import org.cyrovan.framework.exception.StatusException;
import org.cyrovan.framework.logging.Logger;
import org.cyrovan.framework.util.GSONUtil;
import org.cyrovan.framework.util.ObjectUtil;
import org.cyrovan.framework.util.StringUtil;

/**
 * ES查询项
 */
@Data
public class QueryItem {
    private Logger logger = Logger.newInstance(getClass());
    // 查询类型
    private QueryOption opt;
    // 查询权重
    private float boost = 1f;
    // 字段
    private QueryField field;
    //---------------------------------------------------------------------
    // 单个term过滤，用于数字
    private Integer term;
    // 单个term过滤，用于文本
    private String term4txt;
    // terms过滤(IN)，仅支持数字
    private List<Integer> terms = new ArrayList<>();
    // terms过滤(IN)，仅支持文本
    private List<String> terms4txt = new ArrayList<>();
    // 正则匹配
    private String regexp;
    // 通配符匹配(*匹配多个字符，?匹配单个字符)
    private String wildcard;
    // 查询字符串
    private String stringQuery;
    // 简单查询字符串
    private String simpleStringQuery;
    // 是否存在
    private Boolean exist;
    // 范围查询
    private Range range;
    //---------------------------------------------------------------------

    public QueryItem(QueryOption opt, QueryField field){
        // The field may be null only for the two string-query factories; any other criterion
        // reaches field.getName() and fails with a NullPointerException.
        this.opt = opt;
        this.field = field;
    }

    /**
     * Only Boolean.TRUE yields an exists query; false or null leaves no criterion, so
     * toQueryBuilder throws unless another field is set.
     */
    public static QueryItem create(QueryOption opt, QueryField field, Boolean exist){
        QueryItem item = new QueryItem(opt, field);
        item.exist = exist;
        return item;
    }

    /**
     * 构造方法
     */
    public static QueryItem create(QueryOption opt, QueryField field, Integer term){
        QueryItem item = new QueryItem(opt, field);
        item.term = term;
        return item;
    }

    /**
     * 构造方法
     */
    public static QueryItem create(QueryOption opt, QueryField field, String term){
        QueryItem item = new QueryItem(opt, field);
        item.term4txt = term;
        return item;
    }

    /**
     * 构造方法
     */
    public static QueryItem create(QueryOption opt, QueryField field, Collection<Integer> terms){
        QueryItem item = new QueryItem(opt, field);
        // A null or empty collection returns an item with an empty list, so toQueryBuilder skips
        // the terms branch.
        if (ObjectUtil.isEmpty(terms)) {
            return item;
        }
        // Collecting through a Set drops nulls and duplicates and does not keep input order, e.g.
        // [3, 3, null, 5] becomes {3, 5}.
        item.terms.addAll(terms.stream().filter(ObjectUtil::isNotNull).collect(Collectors.toSet()));
        return item;
    }

    /**
     * 构造方法
     */
    public static QueryItem create4Txt(QueryOption opt, QueryField field, Collection<String> terms){
        QueryItem item = new QueryItem(opt, field);
        if (ObjectUtil.isEmpty(terms)) {
            return item;
        }
        item.terms4txt.addAll(terms.stream().filter(ObjectUtil::isNotNull).collect(Collectors.toSet()));
        return item;
    }

    /**
     * 构造方法
     */
    public static QueryItem create4Regexp(QueryOption opt, QueryField field, String regexp){
        QueryItem item = new QueryItem(opt, field);
        item.regexp = regexp;
        return item;
    }

    /**
     * 构造方法
     */
    public static QueryItem create4Wildcard(QueryOption opt, QueryField field, String wildcard){
        QueryItem item = new QueryItem(opt, field);
        item.wildcard = wildcard;
        return item;
    }

    public static QueryItem create4StringQuery(QueryOption opt, String value){
        // The field is left null because toQueryBuilder returns the string query before it reads
        // the field.
        QueryItem item = new QueryItem(opt, null);
        item.stringQuery = value;
        return item;
    }

    public static QueryItem create4SimpleStringQuery(QueryOption opt, String value){
        QueryItem item = new QueryItem(opt, null);
        item.simpleStringQuery = value;
        return item;
    }

    /**
     * 构造方法
     */
    public static QueryItem create(QueryOption opt, QueryField field, Range range){
        QueryItem item = new QueryItem(opt, field);
        item.range = range;
        return item;
    }

    /**
     * This returns this rather than void, so it can be chained after a factory call.
     */
    public QueryItem setBoost(float boost) {
        this.boost = boost;
        return this;
    }

    public QueryBuilder toQueryBuilder(){
        // Both string queries take priority over every field criterion, even if other fields are
        // also set.
        if (StringUtil.isNotEmpty(stringQuery)) {
            return QueryBuilders.queryStringQuery(stringQuery);
        }
        if (StringUtil.isNotEmpty(simpleStringQuery)) {
            return QueryBuilders.simpleQueryStringQuery(simpleStringQuery);
        }

        String name = field.getName();
        // The numeric term is checked before the text term, and empty strings or lists are treated
        // as unset, so they fall through to the next branch.
        if (term != null) {
            //TermQuery: 词条搜索，输入的是整个词条，搜索结果是完整匹配该词条的结果
            return QueryBuilders.termQuery(name, term);
        } else if (ObjectUtil.isNotEmpty(terms)) {
            return QueryBuilders.termsQuery(name, terms);
        } else if (StringUtil.isNotEmpty(term4txt)) {
            //TermQuery: 词条搜索，输入的是整个词条，搜索结果是完整匹配该词条的结果
            return QueryBuilders.termQuery(name, term4txt);
        } else if (ObjectUtil.isNotEmpty(terms4txt)) {
            return QueryBuilders.termsQuery(name, terms4txt);
        } else if (Boolean.TRUE.equals(exist)) {
            return QueryBuilders.existsQuery(name);
        } else if (StringUtil.isNotEmpty(regexp)) {
            return QueryBuilders.regexpQuery(name, regexp);
        } else if (StringUtil.isNotEmpty(wildcard)) {
            return QueryBuilders.wildcardQuery(name, wildcard);
        } else if (range != null) {
            // The lower bound (gt before gte) and the upper bound (lt before lte) apply together.
            // from/to only apply when all four are null.
            if (range.gt != null) {
                return QueryBuilders.rangeQuery(name).gt(range.gt).to(range.lt != null ? range.lt : range.lte, range.lt == null);
            } else if (range.gte != null) {
                return QueryBuilders.rangeQuery(name).gte(range.gte).to(range.lt != null ? range.lt : range.lte, range.lt == null);
            } else if (range.lt != null) {
                return QueryBuilders.rangeQuery(name).lt(range.lt);
            } else if (range.lte != null) {
                return QueryBuilders.rangeQuery(name).lte(range.lte);
            } else if (range.to != null && range.from != null) {
                return QueryBuilders.rangeQuery(name)
                        .from(range.from)
                        .to(range.to)
                        .includeLower(range.includeLower)
                        .includeUpper(range.includeUpper);
            } else {
                throw new StatusException(StatusInfo.paramsInvalidError()
                        .setAnyMessage("Range条件异常"));
            }
        }
        // This is reached when no criterion is usable, for example when only exist=false is set or
        // when every value is empty.
        logger.warn("不支持的查询条件:{}", GSONUtil.obj2Json(this));
        throw new StatusException(StatusInfo.paramsInvalidError()
                .setAnyMessage("不支持的查询条件"));
    }

    /**
     * All bounds are Objects, so numbers, strings or dates pass straight through to the range
     * query.
     */
    @Data
    @Builder
    public static class Range{
        private Object from;
        private Object to;
        private Object gt;
        private Object gte;
        private Object lt;
        private Object lte;

        @Builder.Default
        private boolean includeLower = true;
        @Builder.Default
        private boolean includeUpper = true;
    }

}
