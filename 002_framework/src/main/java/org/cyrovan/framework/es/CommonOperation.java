/*
 * Wraps an Elasticsearch RestHighLevelClient to provide index administration, single-document
 * index/update/delete/get, bulk writes and query-by-example search. Every method works through the
 * shared client and the options field, except bulk, which passes RequestOptions.DEFAULT directly.
 * Index, update and delete use WAIT_UNTIL refresh and bulk uses IMMEDIATE, so written documents
 * are searchable when these calls return. Server status errors on writes and searches mostly
 * become StatusException, while I/O errors are logged and reported as false, null or an empty
 * result. A search builds a bool query from a QueryExample in createBuilder, then applies paging,
 * sorting and either one request or a scroll loop, and turns each hit into a result with a
 * caller-supplied function.
 */
package org.cyrovan.framework.es;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.cyrovan.framework.bean.PageData;
import org.cyrovan.framework.bean.PageQuery;
import org.cyrovan.framework.bean.Sort;
import org.cyrovan.framework.code.StatusInfo;
import org.cyrovan.framework.exception.StatusException;
import org.cyrovan.framework.logging.Logger;
import org.cyrovan.framework.util.GSONUtil;
import org.cyrovan.framework.util.NumberUtil;
import org.cyrovan.framework.util.ObjectUtil;
import org.cyrovan.framework.util.StringUtil;

/**
 * Holds no per-call state in fields; each method works only through the client, the options and
 * its arguments.
 */
public final class CommonOperation {
    /** ES Type */
    protected static final String DOC_TYPE = "_doc";
    /** 日志 */
    protected Logger logger = Logger.newInstance(this.getClass());
    /** ES客户端 */
    protected RestHighLevelClient client;
    /** RequestOptions */
    protected RequestOptions options = RequestOptions.DEFAULT;

    /**
     * The client is kept as given; nothing in this class opens or closes it.
     */
    public CommonOperation(RestHighLevelClient client) {
        this.client = client;
    }

    /**
     * 创建索引
     * @param index
     * @param properties
     * @return
     */
    public boolean createIndex(String index, Map<String, Object> properties) {
        // Delegates with no alias; a server status error gives false, while any other failure,
        // including the IOException the three-argument form declares, is logged and rethrown as
        // ElasticsearchException.
        try {
            return createIndex(index, null, properties);
        } catch (ElasticsearchStatusException e) {
            logger.printStackTrace(e);
            return false;
        } catch (Exception e) {
            logger.printStackTrace(e);
            throw new ElasticsearchException("create index error");
        }
    }

    /**
     * 创建索引
     * @param index 索引名
     * @param alias 索引别名
     * @param properties 属性
     * @return
     * @throws IOException
     */
    public boolean createIndex(String index, String alias, Map<String, Object> properties) throws IOException {
        // An existing index is left untouched and gives false, so existing mappings are never
        // changed here; checkIndexExist reports false on an I/O error, and creation is then still
        // attempted.
        if (!this.checkIndexExist(index)) {
            CreateIndexRequest request = new CreateIndexRequest(index);
            // The caller's map holds only field definitions and is nested under a "properties"
            // key, e.g. {"title":{"type":"text"}} becomes
            // {"properties":{"title":{"type":"text"}}}.
            if (ObjectUtil.isNotEmpty(properties)) {
                Map<String, Object> mappings = new HashMap<>();
                mappings.put("properties", properties);
                request.mapping(mappings);
            }
            client.indices().create(request, options);

            // The alias is added in a second request after creation, so if it fails the index
            // stays created without the alias and the IOException reaches the caller.
            if (StringUtil.isNotEmpty(alias)) {
                IndicesAliasesRequest aliasesRequest = new IndicesAliasesRequest();
                IndicesAliasesRequest.AliasActions action = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD);
                action.alias(alias);
                action.index(index);

                aliasesRequest.addAliasAction(action);
                client.indices().updateAliases(aliasesRequest, options);
            }
            return true;
        }
        return false;
    }

    /**
     * 删除索引
     * @param index
     * @return
     */
    public boolean deleteIndex(String index) {
        try {
            DeleteIndexRequest request = new DeleteIndexRequest(index);
            AcknowledgedResponse response = client.indices().delete(request, options);
            return response.isAcknowledged();
        } catch (ElasticsearchStatusException e) {
            // A 404 means the index is already gone, which counts as success; other status errors
            // give false without being logged.
            return e.status().equals(RestStatus.NOT_FOUND);
        } catch (Exception e) {
            logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * 判断index是否存在
     * @param index
     * @return
     */
    public boolean checkIndexExist(String index) {
        try {
            // An IOException is logged as a warning and read as "does not exist".
            return client.indices().exists(new GetIndexRequest(index), options);
        } catch (IOException e) {
            logger.printWarnStackTrace(e);
            return false;
        }
    }

    /**
     * 判断indexAlias是否存在
     * @param index
     * @return
     */
    public boolean checkIndexAliasExist(String index) {
        try {
            // The response maps each matching index to its alias set; the result is true when at
            // least one index has one or more aliases.
            return client.indices().getAlias(new GetAliasesRequest().indices(index), options)
                    .getAliases().values().stream().anyMatch(aliases -> !aliases.isEmpty());
        } catch (IOException e) {
            logger.printWarnStackTrace(e);
            return false;
        }
    }

    /**
     * 创建IndexRequest
     *
     * @param index
     * @param id
     * @param data
     * @return
     */
    public IndexRequest indexRequest(String index, Serializable id, Object data) {
        return indexRequest(index, DOC_TYPE, id, data);
    }

    /**
     * 创建IndexRequest
     * @param index
     * @param type
     * @param id
     * @param data
     * @return
     */
    public IndexRequest indexRequest(String index, String type, Serializable id, Object data) {
        // The id is stored through toString(), so an Integer 42 and a String "42" address the same
        // document; the data is serialised to JSON by GSONUtil.
        return new IndexRequest(index, type)
                .id(id.toString())
                .source(GSONUtil.obj2Json(data), XContentType.JSON);
    }

    /**
     * 初始新建索引
     * @param index
     * @param id
     * @param obj
     * @return
     */
    public boolean index(String index, String id, Object obj) {
        return this.index(indexRequest(index, id, obj));
    }

    /**
     * index
     *
     * @param request
     * @return
     */
    public boolean index(IndexRequest request) {
        IndexResponse response = null;
        try {
            // An empty type on a caller-built request is replaced with "_doc"; WAIT_UNTIL makes
            // the call return only after a refresh exposes the document to search.
            response = client.index(request
                    .type(StringUtil.isEmpty(request.type()) ? DOC_TYPE : request.type())
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL), options);
        } catch (ElasticsearchStatusException e) {
            // Status errors become a StatusException carrying the HTTP status name, e.g.
            // "CONFLICT"; I/O failures are only logged and give false.
            throw new StatusException(StatusInfo.dataAccessFailed().setAnyMessage(e.status().name()));
        } catch (IOException e) {
            logger.printStackTrace(e);
            return false;
        }
        // Only a new document counts: replacing an existing id yields UPDATED, so the write
        // succeeds but false is returned.
        return response.getResult() == DocWriteResponse.Result.CREATED;
    }

    /**
     * 创建UpdateRequest
     *
     * @param index
     * @return
     */
    public UpdateRequest updateRequest(String index, Serializable id, Object data) {
        return updateRequest(index, DOC_TYPE, id, data);
    }

    /**
     * 创建UpdateRequest
     *
     * @param index
     * @param type
     * @return
     */
    public UpdateRequest updateRequest(String index, String type, Serializable id, Object data) {
        // A null id is rejected as invalid parameters before toString() would be reached.
        if (id == null) {
            throw new StatusException(StatusInfo.paramsInvalidError());
        }
        UpdateRequest request = new UpdateRequest(index, type, id.toString());
        // The data is turned into a map and sent as a partial document, so only the keys present
        // are merged into the stored source.
        request.doc(GSONUtil.obj2Map(data));
        return request;
    }

    /**
     * doc update
     *
     * @param index
     * @param id
     * @param data
     * @return
     */
    public boolean update(String index, Serializable id, Object data) {
        return this.update(updateRequest(index, id, data));
    }

    /**
     * 文档级局部更新（单条）
     * @param request
     * @return
     */
    public boolean update(UpdateRequest request) {
        UpdateResponse response = null;
        try {
            response = client.update(request
                    .type(StringUtil.isEmpty(request.type()) ? DOC_TYPE : request.type())
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL), options);
            // NOOP, reported when the merged document is unchanged, is treated as success like
            // CREATED and UPDATED.
            return response.getResult() == DocWriteResponse.Result.CREATED
                    || response.getResult() == DocWriteResponse.Result.UPDATED
                    || response.getResult() == DocWriteResponse.Result.NOOP;
        } catch (ElasticsearchStatusException e) {
            // Same error mapping as index: status name in a StatusException, I/O failure logged
            // and false.
            throw new StatusException(StatusInfo.dataAccessFailed().setAnyMessage(e.status().name()));
        } catch (IOException e) {
            logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * 创建DeleteRequest
     * @param index
     * @return
     **/
    public DeleteRequest deleteRequest(String index, Serializable id) {
        return deleteRequest(index, DOC_TYPE, id);
    }

    /**
     * 创建DeleteRequest
     *
     * @param index
     * @return
     */
    public DeleteRequest deleteRequest(String index, String type, Serializable id) {
        // A null id is rejected as invalid parameters before toString() would be reached.
        if (id == null) {
            throw new StatusException(StatusInfo.paramsInvalidError());
        }
        return new DeleteRequest(index, type, id.toString());
    }

    /**
     * 删除
     * @param index
     * @param id
     * @return
     */
    public boolean delete(String index, Serializable id) {
        if (id == null) {
            throw new StatusException(StatusInfo.paramsInvalidError());
        }
        return this.delete(deleteRequest(index, id));
    }

    /**
     * 删除
     * @param request
     * @return
     */
    public boolean delete(DeleteRequest request) {
        try {
            // Unlike index and update, the type is used as set on the request; WAIT_UNTIL delays
            // the return until the deletion is visible to search.
            DeleteResponse response = client.delete(request.setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL), options);
            // Deleting a missing document counts as success, so repeating a delete gives true.
            return response.getResult() == DocWriteResponse.Result.DELETED || response.getResult() == DocWriteResponse.Result.NOT_FOUND;
        } catch (ElasticsearchStatusException e) {
            // A 404 status error is also success; other status errors become StatusException, and
            // any other failure is logged and gives false.
            if (RestStatus.NOT_FOUND.equals(e.status())) {
                return true;
            } else {
                throw new StatusException(StatusInfo.dataAccessFailed().setAnyMessage(e.status().name()));
            }
        } catch (Exception e) {
            logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * 获取
     * @param index
     * @param id
     * @return
     */
    public GetResponse get(String index, Serializable id) {
        return this.get(index, DOC_TYPE, id);
    }

    /**
     * 获取
     * @param index
     * @param id
     * @return
     */
    public GetResponse get(String index, String type, Serializable id) {
        if (id == null) {
            throw new StatusException(StatusInfo.paramsInvalidError());
        }
        return this.get(new GetRequest(index, type, id.toString()));
    }

    /**
     * 获取
     * @param request
     * @return
     */
    public GetResponse get(GetRequest request) {
        try {
            // Any failure is logged and turned into null, so callers must check for null before
            // reading the response.
            return client.get(request, options);
        } catch (Exception e) {
            logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * 批量操作
     *
     * @param requests
     * @return
     */
    public BulkResult bulk(List<DocWriteRequest<?>> requests) {
        // An empty request list is rejected as invalid parameters instead of being sent.
        if (ObjectUtil.isEmpty(requests)) {
            throw new StatusException(StatusInfo.paramsInvalidError());
        }
        BulkRequest request = new BulkRequest();
        requests.forEach(request::add);
        return this.bulk(request);
    }

    public BulkResult bulk(BulkRequest request) {
        // The whole batch gets a two-minute timeout and IMMEDIATE refresh, so written documents
        // are searchable as soon as the call returns.
        request.timeout(TimeValue.timeValueMinutes(2));
        request.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        BulkResult result = new BulkResult();
        BulkResponse bulkResponse = null;
        try {
            bulkResponse = client.bulk(request, RequestOptions.DEFAULT);
        } catch (ElasticsearchStatusException e) {
            throw new StatusException(StatusInfo.dataAccessFailed().setAnyMessage(e.status().name()));
        } catch (Exception e) {
            // A non-status failure is logged and yields a BulkResult with empty lists, which looks
            // the same as a batch that returned no items.
            logger.printStackTrace(e);
            return result;
        }

        // Failed items are added to failures, and every item's getResponse() is added to responses
        // whether it failed or not.
        for (BulkItemResponse bulkItemResponse : bulkResponse) {
            if (bulkItemResponse.isFailed()) {
                result.getFailures().add(bulkItemResponse.getFailure());
            }
            result.getResponses().add(bulkItemResponse.getResponse());
        }
        if (ObjectUtil.isNotEmpty(result.getFailures())) {
            // Only the failure count and the first failure are logged.
            logger.error("Bulk Operation Error -> count : {}  -> {}", result.getFailures().size(), result.getFailures().get(0).toString());
        }
        return result;
    }

    public SearchResponse search(SearchRequest request) {
        try {
            // Any failure is logged and gives null, so callers must check for null.
            return client.search(request, options);
        } catch (Exception e) {
            logger.printStackTrace(e);
            return null;
        }
    }

    public List<Integer> search4IntegerId(String index, QueryExample example, boolean needScore) {
        PageData<String> data = search4Id(index, example, needScore, false, null, null, null);
        // With no page, no increment and fetchAll false, one request returns at most 10000 ids; a
        // count of zero or less returns an empty immutable list.
        if (data.getCount() <= 0) {
            return Collections.emptyList();
        }
        return data.getList().stream().map(NumberUtil::getInteger).collect(Collectors.toList());
    }

    public List<Long> search4LongId(String index, QueryExample example, boolean needScore) {
        PageData<String> data = search4Id(index, example, needScore, false, null, null, null);
        if (data.getCount() <= 0) {
            return Collections.emptyList();
        }
        return data.getList().stream().map(NumberUtil::getLong).collect(Collectors.toList());
    }

    public List<String> search4StringId(String index, QueryExample example, boolean needScore) {
        PageData<String> data = search4Id(index, example, needScore, false, null, null, null);
        // Unlike the numeric variants there is no count check; the list set by the search is
        // returned as is.
        return data.getList();
    }

    public PageData<String> search4Id(String index, QueryExample example, boolean needScore, boolean fetchAll, PageQuery page, EntityIncrementParam<? extends Serializable> incrementParam, List<EntitySortParam> sortParam) {
        // Each hit maps to its document _id, which is present even when the source is not fetched.
        return search(index, example, needScore, SearchHit::getId, fetchAll, page, incrementParam, sortParam);
    }

    public <T extends Entity>  PageData<T> search(String index, QueryExample example, boolean needScore, PageQuery page, EntityIncrementParam<? extends Serializable> incrementParam, EntitySortParam sortParam, Type type) {
        // A single sort parameter is wrapped in a list; null leaves the list empty and the results
        // unsorted.
        List<EntitySortParam> sortParams = new ArrayList<>();
        if (sortParam != null) {
            sortParams.add(sortParam);
        }
        return search(index, example, needScore, false, page, incrementParam, sortParams, type);
    }

    public <T extends Entity>  PageData<T> search(String index, QueryExample example, boolean needScore, PageQuery page, EntityIncrementParam<? extends Serializable> incrementParam, List<EntitySortParam> sortParam, Type type) {
        return search(index, example, needScore, false, page, incrementParam, sortParam, type);
    }

    public <T extends Entity>  PageData<T> search(String index, QueryExample example, boolean needScore, boolean fetchAll, PageQuery page, EntityIncrementParam<? extends Serializable> incrementParam, List<EntitySortParam> sortParam, Type type) {
        // Each hit's source map is converted to the target type and given the hit score; with
        // needScore false every entity gets the same score.
        return search(index, example, needScore, hit -> {
            T entity = GSONUtil.map2Obj(hit.getSourceAsMap(), type);
            if (entity != null) {
                entity.setScore(hit.getScore());
            }
            return entity;
        }, fetchAll, page, incrementParam, sortParam);
    }

    /**
     * 基础查询
     * @param index
     * @param example
     * @param needScore
     * @param fun
     * @param page 为null时,查询所有
     * @param incrementParam 增量参数,与page参数有冲突,以page为准
     * @return
     */
    public <T> PageData<T> search(String index, QueryExample example, boolean needScore, Function<SearchHit, T> fun, boolean fetchAll, PageQuery page, EntityIncrementParam<? extends Serializable> incrementParam, List<EntitySortParam> sortParams) {
        PageData<T> result = new PageData<>();
        // A null example returns an empty PageData without querying.
        if (example == null) {
            return result;
        }
        String scrollId = null;
        // Scroll ids opened during this call are collected so they can be released in batches and
        // in the finally block.
        Set<String> scrollIds = new HashSet<>();
        try {
            SearchSourceBuilder searchSourceBuilder = createBuilder(example, needScore);
            // 只获取ID
            if (example.isOnlyId()) {
                // With source fetching off, hits carry only metadata such as _id.
                searchSourceBuilder.fetchSource(false);
            }
            // 无分页时最多获取10000条
            if (page == null && incrementParam == null) {
                // With neither page nor incrementParam, one request returns up to 10000 hits, and
                // fetchAll then scrolls in batches of 10000.
                searchSourceBuilder.size(10000);
            } else {
                if (fetchAll) {
                    // With fetchAll and a page or increment parameter, batches of 300 are
                    // scrolled; the page's offset and the result's page fields are not set.
                    searchSourceBuilder.size(300);
                } else {
                    if (page != null) {
                        // Deep paging is refused: offset 9990 with size 20 gives 10010 and throws,
                        // while offset 9980 with size 20 is allowed.
                        if (page.getOffset() + page.getSize() > 10000) {
                            throw new StatusException(StatusInfo.dataAccessFailed().setAnyMessage("此业务不能使用ES,请联系管理员"));
                        }
                        searchSourceBuilder.from(page.getOffset());
                        searchSourceBuilder.size(page.getSize());
                        result.setPage(page.getPage());
                        result.setSize(page.getSize());
                    } else {
                        searchSourceBuilder.size(incrementParam.getSize());
                        // 滚动搜索
                        if (incrementParam.getAfterValue() != null) {
                            // One after-value is supplied, and it is compared against each hit's
                            // first sort value.
                            searchSourceBuilder.searchAfter(new Serializable[]{incrementParam.getAfterValue()});
                        }
                    }
                }
            }
            // 排序
            if (ObjectUtil.isNotEmpty(sortParams)) {
                sortParams.forEach(sortParam -> {
                    // Null entries and entries without a field are skipped; any sort other than
                    // Sort.ASC, null included, sorts descending.
                    if (sortParam == null || StringUtil.isEmpty(sortParam.getField())) {
                        return;
                    }
                    searchSourceBuilder.sort(sortParam.getField(), Sort.ASC.equals(sortParam.getSort()) ? SortOrder.ASC : SortOrder.DESC);
                });
            }
            // 查询
            SearchRequest searchRequest = new SearchRequest(index);
            // The document type is only restricted when the example names one.
            if (StringUtil.isNotEmpty(example.getType())) {
                searchRequest.types(example.getType());
            }
            searchRequest.source(searchSourceBuilder);
            List<T> list = new ArrayList<>();
            logger.debug(searchRequest::toString);
            // 滚动查询
            if (fetchAll) {
                // 设置滚动时间间隔
                searchRequest.scroll(TimeValue.timeValueSeconds(3));
                // The first request keeps the scroll context for 3 seconds, each later scroll for
                // 10 seconds; the total count comes from this first response.
                SearchResponse searchResponse = client.search(searchRequest, options);
                scrollId = searchResponse.getScrollId();
                scrollIds.add(scrollId);
                SearchHits searchHits = searchResponse.getHits();
                result.setCount(searchHits.getTotalHits());
                // Each round maps the current hits, then fetches the next page with the latest
                // scroll id; the loop stops when a response holds no hits.
                while (searchHits != null && searchHits.getHits() != null && searchHits.getHits().length > 0) {
                    searchHits.forEach(hit -> {
                        list.add(fun.apply(hit));
                    });
                    if (searchHits.getHits().length <= 0) {
                        break;
                    }
                    SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                    scrollRequest.scroll(TimeValue.timeValueSeconds(10));
                    searchResponse = client.scroll(scrollRequest, options);
                    scrollId = searchResponse.getScrollId();
                    searchHits = searchResponse.getHits();
                    // When the set holds ten ids they are released in one clear request before the
                    // newest id is added; a repeated id is kept only once because this is a set.
                    if (scrollIds.size() % 10 == 0) {
                        clearScrollRequest(scrollIds);
                        scrollIds.clear();
                    }
                    scrollIds.add(scrollId);
                }
            } else {
                SearchResponse searchResponse = client.search(searchRequest, options);
                SearchHits searchHits = searchResponse.getHits();
                searchHits.forEach(hit -> {
                    list.add(fun.apply(hit));
                });
                // The count is the total number of matches, not the list size, so with paging it
                // can exceed the page size.
                result.setCount(searchHits.getTotalHits());
            }
            result.setList(list);
            return result;
        } catch (StatusException e) {
            // StatusExceptions such as the deep-paging refusal pass through unchanged; any other
            // failure is logged and wrapped as dataAccessFailed.
            throw e;
        } catch (Exception e) {
            logger.printStackTrace(e);
            throw new StatusException(StatusInfo.dataAccessFailed(), e);
        } finally {
            // Runs after success and failure alike, releasing any scroll ids still held.
            clearScrollRequest(scrollIds);
        }
    }

    /**
     * 清除ScrollRequest
     * @param scrollIds
     */
    private void clearScrollRequest(Set<String> scrollIds) {
        // Nothing is sent when no scroll ids are held.
        if (ObjectUtil.isEmpty(scrollIds)) {
            return;
        }
        try {
            ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
            // The set is copied into a list for the request and emptied after a successful clear;
            // a failed clear is only logged.
            clearScrollRequest.setScrollIds(new ArrayList<>(scrollIds));
            client.clearScroll(clearScrollRequest, options);
            scrollIds.clear();
        } catch (Exception e) {
            logger.printStackTrace(e);
        }
    }

    /**
     * 创建SearchSourceBuilder
     * @param example
     * @param needScore
     * @return
     */
    private SearchSourceBuilder createBuilder(QueryExample example, boolean needScore) {
        // 查询语句
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Source filtering applies when either the include or the exclude list is non-empty, and
        // the other is passed along as it is.
        if (ObjectUtil.isNotEmpty(example.getIncludeFields()) || ObjectUtil.isNotEmpty(example.getExcludeFields())) {
            searchSourceBuilder.fetchSource(example.getIncludeFields(), example.getExcludeFields());
        }
        // An example with no items leaves the bool query without clauses, which matches every
        // document.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        if (ObjectUtil.isNotEmpty(example.getItems())) {
            example.getItems().forEach(item -> {
                QueryBuilder qb = item.toQueryBuilder();
                // Items whose toQueryBuilder returns null add no clause.
                if (qb != null) {
                    switch (item.getOpt()) {
                        case FILTER:
                            // boost() is applied to the bool query returned by filter, must,
                            // mustNot or should, not to the clause, so the last item processed
                            // sets the boost of the whole query.
                            queryBuilder.filter(qb).boost(item.getBoost());
                            break;
                        case MUST:
                            queryBuilder.must(qb).boost(item.getBoost());
                            break;
                        case NOT:
                            queryBuilder.mustNot(qb).boost(item.getBoost());
                            break;
                        case SHOULD:
                            queryBuilder.should(qb).boost(item.getBoost());
                            // At least one should clause must match even when must or filter
                            // clauses exist; e.g. MUST status=1 with SHOULD a and SHOULD b returns
                            // only documents with status 1 that match a or b.
                            queryBuilder.minimumShouldMatch(1);
                            break;
                        default:
                            // Reached only for an option not listed above; the four QueryOption
                            // values are all handled.
                            throw new StatusException(StatusInfo.notSupported());
                    }
                }
            });
        }
        if (!needScore) {
            // Wrapping in constant_score gives every hit the same score.
            searchSourceBuilder.query(QueryBuilders.constantScoreQuery(queryBuilder));
        } else {
            searchSourceBuilder.query(queryBuilder);
        }
        return searchSourceBuilder;
    }
}
