/*
 * Runs a Spring Boot context against an Elasticsearch node that is started in this JVM before the
 * context is built. The test drives a books index through BookIndex and the CommonOperation bean.
 * Each test starts from the same five-book shelf, because the index is deleted, recreated with an
 * explicit mapping and refilled before every test. One test covers index management, single and
 * bulk writes, reads, paging, sorting, search_after and scrolling. One maps each kind of QueryItem
 * to the ids it should match, and one checks that malformed items and too-deep pages raise
 * StatusException.
 */
package org.cyrovan.framework.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.cyrovan.framework.bean.PageData;
import org.cyrovan.framework.bean.PageQuery;
import org.cyrovan.framework.bean.Sort;
import org.cyrovan.framework.exception.StatusException;
import org.elasticsearch.search.SearchHit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A service's BaseEntityIndex over the CommonOperation that ElasticAutoConfiguration registers,
 * against a real Elasticsearch 6.8 node.
 */
@SpringBootTest(classes = BaseEntityIndexTest.App.class)
class BaseEntityIndexTest {

    /**
     * Static because it is started in the static property callback and closed in the static
     * AfterAll, so one node serves every test of the class.
     */
    private static EmbeddedElasticsearch node;

    @DynamicPropertySource
    static void elasticsearch(DynamicPropertyRegistry registry) throws Exception {
        // Launched here rather than in a BeforeAll because the REST uri needs the node's port when
        // the context's properties are resolved.
        node = EmbeddedElasticsearch.launch();
        registry.add("spring.elasticsearch.rest.uris", () -> "http://127.0.0.1:" + node.httpPort);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the node once after all tests; its data directory is wiped by the next launch.
        node.close();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        /**
         * Declared as a bean so the test can autowire it alongside the auto-configured
         * CommonOperation.
         */
        @Bean
        BookIndex bookIndex() {
            return new BookIndex();
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    static class Book implements Entity {
        /**
         * Integer rather than int so a null id can be passed, which index, delete and query are
         * expected to refuse or answer with null.
         */
        private Integer id;
        private String title;
        private String tag;
        private Integer pages;
    }

    enum BookField implements QueryField {
        TITLE, TAG, PAGES;

        @Override
        public String getName() {
            // Lowercasing the constant gives the field name, e.g. PAGES gives "pages", so each
            // constant must match a key of the mapping below.
            return name().toLowerCase();
        }
    }

    static class BookIndex extends BaseEntityIndex<Book> {
        @Override
        public boolean createIndex() {
            // title is text, so it is analysed into words like "red" and "apple"; tag is keyword,
            // so terms and wildcards match whole values like "vehicle"; pages is integer, so
            // ranges compare numbers.
            Map<String, Object> properties = new HashMap<>();
            properties.put("id", Collections.singletonMap("type", "integer"));
            properties.put("title", Collections.singletonMap("type", "text"));
            properties.put("tag", Collections.singletonMap("type", "keyword"));
            properties.put("pages", Collections.singletonMap("type", "integer"));
            // A second call on an index that already exists is expected to return false.
            return createIndex(getIndexName(), properties);
        }

        @Override
        protected String getIndexName() {
            return "books";
        }
    }

    @Autowired
    private BookIndex books;

    @Autowired
    private CommonOperation operation;

    /**
     * Pages rise in steps of ten from 10 to 50, so range and sort results map to predictable ids;
     * book 5 has no tag, which the exists and NOT cases rely on.
     */
    private static final List<Book> SHELF = Arrays.asList(
            new Book(1, "red apple", "fruit", 10),
            new Book(2, "green apple", "fruit", 20),
            new Book(3, "red car", "vehicle", 30),
            new Book(4, "blue car", "vehicle", 40),
            new Book(5, "blue sky", null, 50));

    @BeforeEach
    void shelf() {
        // Deleting first gives every test the same starting index; deleting an index that does not
        // exist is expected to still return true.
        operation.deleteIndex("books");
        assertTrue(books.createIndex());
        assertTrue(books.index(SHELF).getFailures().isEmpty());
    }

    private static QueryExample example(QueryItem... items) {
        QueryExample example = new QueryExample();
        example.getItems().addAll(Arrays.asList(items));
        return example;
    }

    private List<Integer> ids(QueryItem... items) {
        // Sorted into a new list because the search gives no order, so comparisons with literal id
        // lists stay stable.
        List<Integer> ids = new ArrayList<>(books.searchIds(example(items)));
        Collections.sort(ids);
        return ids;
    }

    private static List<Integer> idsOf(List<Book> list) {
        return list.stream().map(Book::getId).collect(Collectors.toList());
    }

    @Test
    void indexWriteReadAndSearchThroughTheEntityIndex() throws Exception {
        assertFalse(books.createIndex());
        assertTrue(operation.checkIndexExist("books"));
        // books is a plain index without an alias; books_v2, created with alias books_alias, is
        // expected to report an alias.
        assertFalse(operation.checkIndexAliasExist("books"));
        assertTrue(operation.createIndex("books_v2", "books_alias", null));
        assertTrue(operation.checkIndexAliasExist("books_v2"));
        assertTrue(operation.deleteIndex("books_v2"));
        assertFalse(operation.checkIndexExist("books_v2"));
        assertFalse(operation.checkIndexAliasExist("books_v2"));
        assertTrue(operation.deleteIndex("books_v2"));

        assertEquals(new Book(3, "red car", "vehicle", 30), books.query(3));
        assertTrue(books.index(new Book(6, "new", "x", 60)));
        // A book with a null id is refused instead of being indexed.
        assertFalse(books.index(new Book(null, "no id", "x", 1)));
        // update is partial: the null tag and pages leave the stored "x" and 60 in place, as the
        // next query shows.
        assertTrue(books.update(new Book(6, "newer", null, null)));
        assertEquals(new Book(6, "newer", "x", 60), books.query(6));
        assertTrue(books.delete(6));
        assertNull(books.query(6));
        // Deleting an already deleted id still answers true, while a null id answers false.
        assertTrue(books.delete(6));
        assertFalse(books.delete(null));
        assertNull(books.query(null));

        // Bulk update of one existing book and one missing book: two responses, and only id "7"
        // fails, because an update needs an existing document.
        BulkResult updated = books.update(Arrays.asList(new Book(1, "red apples", null, null), new Book(7, "none", null, null)));
        assertEquals(2, updated.getResponses().size());
        assertEquals(1, updated.getFailures().size());
        assertEquals("7", updated.getFailures().get(0).getId());
        // With true the missing book 7 is upserted; with false the missing book 8 fails; with null
        // the document is replaced whole, so the null tag and pages are cleared.
        assertTrue(books.indexOrUpdate(Collections.singletonList(new Book(7, "upserted", "y", 70)), true).getFailures().isEmpty());
        assertEquals(new Book(7, "upserted", "y", 70), books.query(7));
        assertEquals(1, books.indexOrUpdate(Collections.singletonList(new Book(8, "x", "y", 1)), false).getFailures().size());
        assertTrue(books.indexOrUpdate(Collections.singletonList(new Book(7, "replaced", null, null)), null).getFailures().isEmpty());
        assertEquals(new Book(7, "replaced", null, null), books.query(7));
        assertTrue(books.delete(7));
        assertEquals("red apples", books.query(1).getTitle());

        // paging, sorting, search_after
        PageQuery page = new PageQuery();
        page.setPage(2);
        page.setSize(2);
        // Page 2 of size 2 by pages ascending: pages 10,20 | 30,40 | 50, so ids 3 and 4, while the
        // count is still all 5 books.
        PageData<Book> second = books.search(example(), false, page, EntitySortParam.builder().field("pages").sort(Sort.ASC).build());
        assertEquals(5, second.getCount());
        assertEquals(2, second.getPage());
        assertEquals(2, second.getSize());
        assertEquals(Arrays.asList(3, 4), idsOf(second.getList()));
        assertEquals(Arrays.asList(5, 4, 3, 2, 1),
                idsOf(books.searchList(example(), EntitySortParam.builder().field("pages").sort(Sort.DESC).build())));
        EntityIncrementParam<Integer> after = new EntityIncrementParam<>();
        after.setField("pages");
        after.setSort(Sort.ASC);
        after.setSize(2);
        // search_after 20 ascending with size 2 skips pages 10 and 20 and returns pages 30 and 40,
        // so ids 3 and 4.
        after.setAfterValue(20);
        assertEquals(Arrays.asList(3, 4), idsOf(books.search(example(), after).getList()));

        // scrolling past one batch of 300, and ids only
        List<Book> many = IntStream.rangeClosed(100, 420).mapToObj(i -> new Book(i, "many", "bulk", i))
                .collect(Collectors.toList());
        // rangeClosed(100, 420) gives 420 − 100 + 1 = 321 books, one more batch than 300 can hold.
        assertTrue(books.index(many).getFailures().isEmpty());
        QueryExample bulk = example(QueryItem.create(QueryOption.FILTER, BookField.TAG, "bulk"));
        // Hits are mapped to their ids; the distinct count checks that no hit comes back twice
        // across scroll rounds.
        PageData<String> all = books.search(bulk, false, true, SearchHit::getId, null, null);
        assertEquals(321, all.getCount());
        assertEquals(321, all.getList().size());
        assertEquals(321, all.getList().stream().distinct().count());
        // With onlyId set, _source is skipped, yet all 321 ids still come back.
        bulk.setOnlyId(true);
        assertEquals(321, books.searchIds(bulk).size());
    }

    @Test
    void eachQueryItemNarrowsTheSearch() {
        // A single value matches the field exactly: pages 20 is book 2.
        assertEquals(Arrays.asList(2), ids(QueryItem.create(QueryOption.MUST, BookField.PAGES, 20)));
        // A list matches any of its values; the null entry adds nothing, so pages 10 and 30 give
        // books 1 and 3.
        assertEquals(Arrays.asList(1, 3), ids(QueryItem.create(QueryOption.FILTER, BookField.PAGES, Arrays.asList(10, 30, null))));
        assertEquals(Arrays.asList(3, 4), ids(QueryItem.create(QueryOption.MUST, BookField.TAG, "vehicle")));
        // NOT over a list excludes the vehicle books; "car" is not a tag value, and book 5, with
        // no tag, stays in.
        assertEquals(Arrays.asList(1, 2, 5), ids(QueryItem.create4Txt(QueryOption.NOT, BookField.TAG, Arrays.asList("vehicle", "car"))));
        // The value true under NOT is expected to select books without a tag, here only book 5.
        assertEquals(Arrays.asList(5), ids(QueryItem.create(QueryOption.NOT, BookField.TAG, true)));
        // The regexp runs against the analysed title's words, so "ap.*" matches "apple" in books 1
        // and 2.
        assertEquals(Arrays.asList(1, 2), ids(QueryItem.create4Regexp(QueryOption.MUST, BookField.TITLE, "ap.*")));
        assertEquals(Arrays.asList(3, 4), ids(QueryItem.create4Wildcard(QueryOption.FILTER, BookField.TAG, "veh*")));
        // gt 10 and lt 40 exclude both ends: pages 20 and 30, books 2 and 3.
        assertEquals(Arrays.asList(2, 3), ids(QueryItem.create(QueryOption.MUST, BookField.PAGES, QueryItem.Range.builder().gt(10).lt(40).build())));
        assertEquals(Arrays.asList(3, 4, 5), ids(QueryItem.create(QueryOption.MUST, BookField.PAGES, QueryItem.Range.builder().gte(30).build())));
        assertEquals(Arrays.asList(1), ids(QueryItem.create(QueryOption.MUST, BookField.PAGES, QueryItem.Range.builder().lt(20).build())));
        assertEquals(Arrays.asList(1, 2), ids(QueryItem.create(QueryOption.MUST, BookField.PAGES, QueryItem.Range.builder().lte(20).build())));
        // from 20 to 40 with the upper bound excluded keeps pages 20 and 30, books 2 and 3.
        assertEquals(Arrays.asList(2, 3), ids(QueryItem.create(QueryOption.MUST, BookField.PAGES,
                QueryItem.Range.builder().from(20).to(40).includeUpper(false).build())));
        // The query string is parsed with its own fields and AND: only book 3 is both red and a
        // vehicle.
        assertEquals(Arrays.asList(3), ids(QueryItem.create4StringQuery(QueryOption.MUST, "title:red AND tag:vehicle")));
        assertEquals(Arrays.asList(5), ids(QueryItem.create4SimpleStringQuery(QueryOption.MUST, "sky")));
        // Two SHOULD items alone match either one: pages 10 or 50 gives books 1 and 5.
        assertEquals(Arrays.asList(1, 5), ids(QueryItem.create(QueryOption.SHOULD, BookField.PAGES, 10),
                QueryItem.create(QueryOption.SHOULD, BookField.PAGES, 50)));
        // Vehicle books are 3 and 4, and only 3 has "red" in its title, so the SHOULD item still
        // narrows the result when a MUST is present.
        assertEquals(Arrays.asList(3), ids(QueryItem.create(QueryOption.SHOULD, BookField.TITLE, "red"),
                QueryItem.create(QueryOption.MUST, BookField.TAG, "vehicle")));
    }

    @Test
    void unsupportedItemsAndDeepPagesAreRefused() {
        // An item built with no value is refused when turned into a query.
        assertThrows(StatusException.class, () -> new QueryItem(QueryOption.MUST, BookField.TAG).toQueryBuilder());
        // A range with from but no to is refused as well.
        assertThrows(StatusException.class, () -> QueryItem.create(QueryOption.MUST, BookField.PAGES,
                QueryItem.Range.builder().from(1).build()).toQueryBuilder());
        // inside a search the refusal reaches the caller
        assertThrows(StatusException.class, () -> ids(new QueryItem(QueryOption.MUST, BookField.TAG)));

        // Refused at 100 × 101 = 10100 and accepted at 100 × 100 = 10000.
        PageQuery deep = new PageQuery();
        deep.setPage(100);
        deep.setSize(101);
        assertEquals("此业务不能使用ES,请联系管理员", assertThrows(StatusException.class, () -> books.search(example(), deep)).getMessage());
        deep.setSize(100);
        // The accepted deep page lies beyond the five books but still reports the full count.
        assertEquals(5, books.search(example(), deep).getCount());
    }
}
