/*
 * Keeps the items found for one searchable content source together with that source, so the source
 * and its hits travel as one object.
 */
package com.renvovan.rainbowchat.logic.search.model;

import com.renvovan.rainbowchat.logic.search.content.SearchableContent;

import java.util.List;

/**
 * 搜索结果
 */
public class SearchResult {
    private SearchableContent searchableContent;
    private List<Object> searchedResults;

    public SearchResult(SearchableContent searchableContent, List<Object> searchedResults) {
        this.searchableContent = searchableContent;
        this.searchedResults = searchedResults;
    }

    public SearchableContent getSearchableContent() {
        return searchableContent;
    }

    public void setSearchableContent(SearchableContent searchableContent) {
        this.searchableContent = searchableContent;
    }

    public List<Object> getSearchedResults() {
        return searchedResults;
    }

    public void setSearchedResults(List<Object> searchedResults) {
        this.searchedResults = searchedResults;
    }

    /**
     * Returns 0 instead of throwing when the list is null, so callers can count hits before any
     * list has been set.
     */
    public int getSearchedResultsSize(){
        if(this.searchedResults != null){
            return this.searchedResults.size();
        }
        return 0;
    }
}
