/*
 * Builds a paged request body as JSON by copying the parent's fields into a mutable map and adding
 * sort, page and per_page. Fields are read when toJson runs, so setters must be called first.
 */
package app.comment.model;

import java.util.Map;

import kotlinx.serialization.json.JsonObject;

import app.json.JsonUtils;

import kotlin.collections.MapsKt;

public final class PagedRequestParams extends AbstractRequestBody {
    private int page;
    private int perPage;
    /**
     * Defaults to "newest"; page and perPage stay 0 unless set.
     */
    private String sort = "newest";

    @Override
    public JsonObject toJson() {
        Map result = MapsKt.toMutableMap(super.toJson());
        JsonUtils.putString(result, "sort", this.sort);
        JsonUtils.putInt(result, "page", this.page);
        JsonUtils.putInt(result, "per_page", this.perPage);

        return new JsonObject(result);
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public final void setSort(String sort) {
        this.sort = sort;
    }
}
