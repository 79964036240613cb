// Stand-in for the Layer messaging SDK, written from the app's callers: a query over one kind of
// object with an optional predicate, built with Query.builder(Message.class).predicate(...).build().
package com.layer.sdk.query;

public class Query<T> {

    private final Class<T> queryClass;
    private final Predicate predicate;

    private Query(Class<T> queryClass, Predicate predicate) {
        this.queryClass = queryClass;
        this.predicate = predicate;
    }

    public static <T> Builder<T> builder(Class<T> queryClass) {
        return new Builder<T>(queryClass);
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    /** May be null: the query then matches every object of its class. */
    public Predicate getPredicate() {
        return predicate;
    }

    public static class Builder<T> {
        private final Class<T> queryClass;
        private Predicate predicate;

        Builder(Class<T> queryClass) {
            this.queryClass = queryClass;
        }

        public Builder<T> predicate(Predicate predicate) {
            this.predicate = predicate;
            return this;
        }

        public Query<T> build() {
            return new Query<T>(queryClass, predicate);
        }
    }
}
