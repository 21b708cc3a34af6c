/*
 * Base screen for every search view: it reads the launch options from the intent, hosts a
 * SearchImplFragment that shows results, and passes each query to that fragment. Subclasses fill
 * the list of content sources. The base then gives each source the show-all flag and builds a hint
 * that names their categories. Query text goes to doSearch, which searches all sources or clears
 * the results when the text is empty. A keyword from the intent is put into the input field one
 * message-loop turn after setup.
 */
package com.renvovan.rainbowchat.logic.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.SearchInputView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.search.content.SearchableContent;
import com.renvovan.rainbowchat.logic.search.impl.SearchImplFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSearchActivity extends ActivityRoot {
    /**
     * These extra keys are read in initDataFromIntent. The content sources set them when they open
     * a full-results screen for one category.
     */
    public static final String INTENT_KEY_KEYWORD = "keyword";
    public static final String INTENT_KEY_SHOWALLRESULT = "showAllResult";
    public static final String INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW = "autoFocusSearchInputView";

    /**
     * 子结果界面。
     */
    private SearchImplFragment searchImplFragment = null;

    private SearchInputView searchInputView = null;

    // 真正的搜索目标对对象列表（子类调用方法setupSearchableContents()时用户可自定义）
    private List<SearchableContent> searchableModules = new ArrayList<>();

    // intent传进来的内容（用于外部指定搜索条件时用）
    protected String keywordFromIntent = null;

    // 是否只需要显示全部结果（intent里传进来的默认值是false，意思是显示每个分类前几条的结果）
    protected boolean showAllResultFromIntent = false;

    // 是否需要立即focus搜索视图（用于界面弹出时是否需要自动弹出输入法键盘的控制
    // intent里传进来的默认值是true，意思是默认就是希望界面弹出时自动弹出键盘）
    protected boolean autoFocusFromIntent = true;

    /**
     * 填充本Activity需要搜索的目标对象。子类必须实现的方法。
     *
     * @param searchableModules 本Activity需要搜索的目标对象列表
     */
    protected abstract void setupSearchableContentsImpl(List<SearchableContent> searchableModules);


    @Override
    protected void onPause() {
        super.onPause();

        // 暂停时切断键盘焦点
        focusSearchView(false);
    }

    @Override
    protected void initDataFromIntent() {
        this.keywordFromIntent = getIntent().getStringExtra(INTENT_KEY_KEYWORD);
        // The default is false, so a plain launch shows the short per-category results.
        this.showAllResultFromIntent = getIntent().getBooleanExtra(INTENT_KEY_SHOWALLRESULT, false);
        this.autoFocusFromIntent = getIntent().getBooleanExtra(INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, true);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The input view must be found before setupSearchView uses it. searchImplFragment must
        // also be assigned before setupSearchableContents posts its hint update.
        setContentView(R.layout.search_activity);

        searchInputView = (SearchInputView) findViewById(R.id.search_input_toolbar_search_input_view);

        // 设置搜索视图
        setupSearchView();
        // 设置结果集显示Fragment
        setupSearchFragment();
        // 设置需要搜索的对象分类
        // 注意：此方法必须在上面的fragment初始化后方能被正确地调回
        setupSearchableContents(searchableModules);

        // 有外部指定的关键字时自动搜索
        layzyAutoSearch();
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.search_input_toolbar_cancel_input).setOnClickListener(v -> {
            finish();
        });
    }

    /**
     * Does nothing for a null or empty keyword. Posting the call delays setKeyword until initViews
     * has returned and the fragment transaction has had a chance to run.
     */
    private void layzyAutoSearch(){
        // 搜索对外部调其有指定关键字时
        if(!TextUtils.isEmpty(this.keywordFromIntent)) {
            // 为了能看到搜索动画
            new Handler().post(()->{
                searchInputView.setKeyword(this.keywordFromIntent);
            });
        }
    }


    private void setupSearchView() {
        // Every query text change from the input view is sent to doSearch.
        searchInputView.setOnQueryTextListener(this::doSearch);

        // 立即focus本searchView以显示键盘等
        focusSearchView(autoFocusFromIntent);
    }

    protected void setupSearchFragment() {
        searchImplFragment = new SearchImplFragment();

        // commit() is asynchronous, so the fragment may not be attached until after initViews
        // returns. Later calls into it in this class are posted or made from user input.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.contentLayout, searchImplFragment)
                .commit();
    }

    /**
     * Final, so every subclass gets the show-all stamping and the hint. For example, with
     * FriendsContent and GroupsContent the hint becomes 支持搜索 followed by 好友、群组.
     */
    protected final void setupSearchableContents(final List<SearchableContent> searchableModules) {
        setupSearchableContentsImpl(searchableModules);

        // If the subclass adds no sources, no flags are set and no hint is posted.
        if(searchableModules != null && searchableModules.size() > 0) {
            StringBuilder sb = new StringBuilder("");
            for(int i = 0; i < searchableModules.size(); i++) {
                SearchableContent sbc = searchableModules.get(i);
                sbc.setShowAllResult(showAllResultFromIntent);

                sb.append(sbc.getCategory());
                // The separator goes between categories only, never after the last one.
                if(i != searchableModules.size() - 1)
                    sb.append("、");
            }

            new Handler().post(() -> {
                searchImplFragment.updateHint("支持搜索"+sb);
            });
        }
    }

    protected void doSearch(String query) {
        // A null or empty query clears the results. Otherwise the whole list of sources is
        // searched with the same query.
        if (!CommonUtils.isStringEmpty(query))
            searchImplFragment.doSearch(query, searchableModules);
        else
            searchImplFragment.clearResult();
    }

    /**
     * Only false does anything: it hides the input method for the focused view and drops focus
     * from the edit field. Passing true has no effect in this method.
     */
    private void focusSearchView(boolean focus) {
        if (!focus) {
            WidgetUtils.hideInputMethod(AbstractSearchActivity.this, getCurrentFocus());
            searchInputView.getEditView().clearFocus();
        }
    }
}
