package org.cyrovan.framework.es;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.search.SearchHit;
import org.cyrovan.framework.bean.PageData;
import org.cyrovan.framework.bean.PageQuery;
import org.cyrovan.framework.logging.Logger;
import org.cyrovan.framework.util.GSONUtil;
import org.cyrovan.framework.util.ObjectUtil;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseEntityIndex<T extends Entity> {

	/**
	 * Target type that stored sources and search hits are converted back into.
	 */
	private final Type type;

	protected Logger logger = Logger.newInstance(this.getClass());

	@Autowired protected CommonOperation operation;

	protected BaseEntityIndex() {
		// Works only when the runtime class directly extends BaseEntityIndex with a concrete
		// entity type; otherwise the cast fails or type is a type variable.
		ParameterizedType parameterizedType = (ParameterizedType) this.getClass().getGenericSuperclass();
		type = parameterizedType.getActualTypeArguments()[0];
	}

	public abstract boolean createIndex();

	protected abstract String getIndexName();

	protected boolean createIndex(String index, Map<String, Object> properties) {
		return operation.createIndex(index, properties);
	}

	protected boolean createIndex(String index, String alias, Map<String, Object> properties) throws IOException {
		return operation.createIndex(index, alias, properties);
	}

	protected boolean deleteIndex(String index) {
		return operation.deleteIndex(index);
	}

	/**
	 * 批量索引或更新
	 *
	 * @param entities - 对象集合
	 * @param upsert   - 文档不存在时，是否更新对象以文档形式写入。为null时直接写入文档
	 * @return BulkResult
	 */
	public BulkResult indexOrUpdate(Collection<T> entities, Boolean upsert) {

		// An empty input returns an empty result and sends no bulk request.
		if (ObjectUtil.isEmpty(entities)) {
			return new BulkResult();
		}
		List<DocWriteRequest<?>> requests = new ArrayList<>();
		entities.forEach(item -> {
			// A null upsert sends full index requests that replace each document. True sends
			// partial updates that create missing documents. False sends plain updates, which
			// elasticsearch rejects per item for missing documents.
			if (upsert == null) {
				requests.add(operation.indexRequest(getIndexName(), item.getId(), item));
			} else if (upsert) {
				requests.add(operation.updateRequest(getIndexName(), item.getId(), item).docAsUpsert(true)); // 不存在时更新为新的document
			} else {
				requests.add(operation.updateRequest(getIndexName(), item.getId(), item));
			}
		});
		return operation.bulk(requests);
	}

	/**
	 * 批量索引或更新
	 *
	 * @param entities - 对象集合
	 * @return BulkResult
	 */
	public BulkResult indexOrUpdate(Collection<T> entities) {

		// Defaults to upsert, so documents that do not exist yet are created.
		return indexOrUpdate(entities, true);
	}

	/**
	 * 批量索引(会重置文档的content)
	 *
	 * @param entities - 对象集合
	 * @return BulkResult
	 */
	public BulkResult index(List<T> entities) {

		// A null upsert selects full index requests, which overwrite existing content.
		return indexOrUpdate(entities, null);
	}

	/**
	 * 索引单个对象
	 *
	 * @param entity -  对象实体
	 * @return boolean
	 */
	public boolean index(T entity) {

		// A null entity or id returns false without contacting elasticsearch.
		if (entity == null || entity.getId() == null) {
			return false;
		}
		return operation.index(getIndexName(), entity.getId().toString(), entity);
	}

	/**
	 * 更新单个对象
	 *
	 * @param entity -  对象实体
	 * @return boolean
	 */
	public boolean update(T entity) {

		if (entity == null || entity.getId() == null) {
			return false;
		}
		return operation.update(getIndexName(), entity.getId().toString(), entity);
	}

	/**
	 * 批量更新
	 *
	 * @param entities - 对象集合
	 * @return BulkResult
	 */
	public BulkResult update(List<T> entities) {

		// A plain update, so items whose document is missing are not created.
		return indexOrUpdate(entities, false);
	}

	/**
	 * 删除索引
	 *
	 * @param id -  对象id
	 * @return boolean
	 */
	public boolean delete(Integer id) {
		// A null id returns false without contacting elasticsearch.
		if (id == null) {
			return false;
		}
		return operation.delete(getIndexName(), id.toString());
	}

	/**
	 * 按照id查询对象
	 *
	 * @param id - 对象id
	 * @return T
	 */
	public T query(Integer id) {

		if (id == null) {
			return null;
		}
		// Any failure, such as a failed lookup or conversion, is logged and yields null. A null
		// result therefore does not tell a missing document from an error.
		try {
			return GSONUtil.map2Obj(operation.get(getIndexName(), id).getSourceAsMap(), type);
		} catch (Exception e) {
			logger.printStackTrace(e);
			return null;
		}
	}

	/**
	 * 根据条件搜索
	 *
	 * @param example 查询条件
	 * @return id - 结果不分页
	 */
	public List<Integer> searchIds(QueryExample example) {

		return operation.search4IntegerId(getIndexName(), example, false);
	}

	/**
	 * 根据条件搜索
	 *
	 * @param example 查询条件
	 * @return T - 结果不分页
	 */
	public List<T> search(QueryExample example) {

		return search(example, false);
	}

	/**
	 * 根据条件搜索
	 *
	 * @param example 查询条件
	 * @return T - 结果不分页
	 */
	public List<T> search(QueryExample example, boolean needScore) {

		// The unpaged overloads pass true with no page or increment arguments; the paged overloads
		// pass false.
		return operation.<T>search(getIndexName(), example, needScore, true, null, null, null, type).getList();
	}

	/**
	 * 根据条件搜索
	 * 
	 * @param example 查询条件
	 * @param sortParam 排序
	 * @return T - 结果不分页
	 */
	public List<T> searchList(QueryExample example, List<EntitySortParam> sortParam) {

		return operation.<T>search(getIndexName(), example, false, true, null, null, sortParam, type).getList();
	}

	/**
	 * 根据条件搜索
	 * 
	 * @param example 查询条件
	 * @param sortParam 排序
	 * @return T - 结果不分页
	 */
	public List<T> searchList(QueryExample example, EntitySortParam sortParam) {
		// A null sort becomes an empty list rather than null.
		List<EntitySortParam> sortParams = new ArrayList<>();
		if (sortParam != null) {
			sortParams.add(sortParam);
		}

		return operation.<T>search(getIndexName(), example, false, true, null, null, sortParams, type).getList();
	}

	/**
	 * 根据条件搜索
	 *
	 * @param example 查询条件
	 * @param page    分页信息
	 * @return PageData - 结果分页
	 */
	public PageData<T> search(QueryExample example, PageQuery page) {

		return search(example, false, page);
	}

	/**
	 * 根据条件搜索
	 *
	 * @param example 查询条件
	 * @param page    分页信息
	 * @return PageData - 结果分页
	 */
	public PageData<T> search(QueryExample example, EntityIncrementParam<? extends Serializable> page) {

		// A null page returns an empty PageData and skips the search.
		if (page == null) {
			return new PageData<>();
		} else {
			return search(example, false, page);
		}
	}

	/**
	 * 根据条件搜索
	 *
	 * @param example 查询条件
	 * @param needScore 是否需要得分
	 * @param page 分页信息
	 * @return PageData 结果分页
	 */
	public PageData<T> search(QueryExample example, boolean needScore, PageQuery page) {
		return operation.search(getIndexName(), example, needScore, false, page, null, null, type);
	}

	/**
	 * 根据条件搜索
	 *
	 * @param example 查询条件
	 * @param needScore 是否需要得分
	 * @param page 分页信息
	 * @return PageData 结果分页
	 */
	public PageData<T> search(QueryExample example, boolean needScore, PageQuery page, List<EntitySortParam> sortParam) {
		return operation.search(getIndexName(), example, needScore, false, page, null, sortParam, type);
	}

	/**
	 * 根据条件搜索
	 *
	 * @param example 查询条件
	 * @param needScore 是否需要得分
	 * @param page 分页信息
	 * @return PageData 结果分页
	 */
	public PageData<T> search(QueryExample example, boolean needScore, PageQuery page,EntitySortParam sortParam) {
		List<EntitySortParam> sortParams = new ArrayList<>();
		if (sortParam != null) {
			sortParams.add(sortParam);
		}

		return operation.search(getIndexName(), example, needScore, false, page, null, sortParams, type);
	}

	/**
	 * 根据条件搜索
	 *
	 * @param example 查询条件
	 * @param needScore 是否需要得分
	 * @return PageData 结果分页
	 */
	public PageData<T> search(QueryExample example, boolean needScore, EntityIncrementParam<? extends Serializable> page) {

		// page must be non-null here. Its own field and sort become the only sort key.
		List<EntitySortParam> sortParams = Collections.singletonList(EntitySortParam.builder().field(page.getField()).sort(page.getSort()).build());
		return operation.search(getIndexName(), example, needScore, false, null, page, sortParams, type);
	}

	/**
	 * 根据条件搜索
	 * @param example 查询条件
	 * @param needScore 是否需要得分
	 * @return PageData 结果分页
	 */
	public PageData<T> search(QueryExample example, boolean needScore, EntityIncrementParam<? extends Serializable> page,List<EntitySortParam> sortParam) {
		return operation.search(getIndexName(), example, needScore, false, null, page, sortParam, type);
	}

	/**
	 * 根据条件搜索
	 *
	 * @param example 查询条件
	 * @param needScore 是否需要得分
	 * @return PageData 结果分页
	 */
	public PageData<T> search(QueryExample example, boolean needScore, EntityIncrementParam<? extends Serializable> page,EntitySortParam sortParam) {
		// A null sort becomes an empty list, so results keep the search's default order.
		List<EntitySortParam> sortParams = new ArrayList<>();
		if (sortParam != null) {
			sortParams.add(sortParam);
		}

		return operation.search(getIndexName(), example, needScore, false, null, page, sortParams, type);
	}

	/**
	 * 根据条件搜索
	 * @param example 查询条件
	 * @param needScore 是否需要得分
	 * @param fetchAll 是否获取全部
	 * @param fun 数据转换
	 * @param page 分页信息
	 * @return PageData 结果分页
	 */
	public  <E> PageData<E> search(QueryExample example, boolean needScore, boolean fetchAll, Function<SearchHit, E> fun, EntityIncrementParam<? extends Serializable> page, EntitySortParam sortParam) {
		List<EntitySortParam> sortParams = new ArrayList<>();
		if (sortParam != null) {
			sortParams.add(sortParam);
		}
		// Hits are mapped by fun instead of type, and this operation overload takes its arguments
		// in a different order.
		return operation.search(getIndexName(), example, needScore, fun, fetchAll, null, page, sortParams);
	}
}
