/*
 * Shows one page as a scrolling list of sections, with the main section followed by photos,
 * documents and tags, each drawn by its own data binder on a shared adapter. buildOtherObjects
 * fills in any section that onCreate did not restore from the saved Bundle, and
 * onSaveInstanceState writes the same keys back. onFinishFetchingAllRelatedObjects attaches the
 * adapter, restores the scroll position captured in onPause and hides the progress bar. Each page
 * view is also recorded as an analytics fact.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.facts.CCPageViewFact;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PageMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Page;
import com.pelnenix.bearing.client.model.PageDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Has no buttons or login handling; it only renders content and logs views.
 */
public class PageDetailFragment extends DetailFragment<Page> {

    private RecyclerView recyclerView;
    private RecyclerViewListBindAdapter adapter;
    /**
     * Scroll state of the list, captured in onPause and reapplied when the list is attached again.
     */
    private Parcelable listState;

    private PageDetailMainSection relatedMainData;
    private DetailPhotosModel relatedPhotos;
    private List<Asset> relatedDocs;
    private List<Tag> relatedTags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arrays are restored only when present; absent ones leave their fields null so
        // buildOtherObjects rebuilds them.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");

            relatedMainData = savedInstanceState.getParcelable("page_main_data");
            relatedPhotos = savedInstanceState.getParcelable("related_photos");

            Parcelable[] docs = savedInstanceState.getParcelableArray("page_docs");
            if (docs != null) {
                relatedDocs = SyncObject.restoreObjectFromParcelableArray(docs, Asset.class);
            }

            Parcelable[] tags = savedInstanceState.getParcelableArray("page_tags");
            if (tags != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(tags, Tag.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; documents are saved here too, so a recreated fragment
        // skips refiltering them.
        outState.putParcelable("recycler_layout_position", listState);
        outState.putParcelable("page_main_data", relatedMainData);
        outState.putParcelable("related_photos", relatedPhotos);

        Parcelable[] parcelableDocsData = null;
        if (relatedDocs != null) {
            parcelableDocsData = relatedDocs.toArray(new Asset[relatedDocs.size()]);
        }
        outState.putParcelableArray("page_docs", parcelableDocsData);

        Parcelable[] parcelableTagData = null;
        if (relatedTags != null) {
            parcelableTagData = relatedTags.toArray(new Tag[relatedTags.size()]);
        }
        outState.putParcelableArray("page_tags", parcelableTagData);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null) {
            // Captures the scroll position while the RecyclerView still exists.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    Class<Page> getDataModelClass() {
        return Page.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null while detached and sets an empty title when no model is loaded.
        if (getActivity() == null) return null;

        String title = "";
        if (getDataModel() != null) {
            title = getDataModel().getName();
        }
        getActivity().setTitle(title);

        return title;
    }

    @Override
    protected void buildOtherObjects(Bundle args) {
        // Without a model no adapter is built and the adapter field keeps its previous value.
        if (getDataModel() == null) { return; }

        List<RecyclerViewDataBinder> dataBinders = new ArrayList<>();
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();

        // Lower-casing with Locale.US gives "page" under any device locale.
        LocalizationResIdHelper resHelper = new LocalizationResIdHelper(Page.class.getSimpleName().toLowerCase(Locale.US));

        if (relatedMainData == null) {
            relatedMainData = buildMainSection();
        }
        // The main section is added first, so it occupies position 0 in the adapter.
        if (relatedMainData != null) {
            dataBinders.add(new PageMainSectionDataBinder(adapter, relatedMainData));
        }

        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
        }

        // Photos need both at least one planner image and a non-empty oid, since the photo binder
        // is keyed by table name and oid.
        if (relatedPhotos.plannerPhotosCount() > 0 && !TextUtils.isEmpty(getOid())) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.page_detail_photos_title)));
            dataBinders.add(new PhotoDataBinder(adapter, relatedPhotos, getTableName(), getOid(), getActivity()));
        }

        if (relatedDocs == null) {
            relatedDocs = buildDocuments();
        }

        // The header and the list are added together so an empty documents section never appears.
        if (!relatedDocs.isEmpty()) {
            dataBinders.add(new SectionHeaderDataBinder(adapter, getString(R.string.page_detail_documents_title)));
            dataBinders.add(new DocsDataBinder(adapter, relatedDocs));
        }

        if (relatedTags == null) {
            relatedTags = buildTags();
        }

        // Tags come last with no header; each tag links to the PagesByTag list with its oid in the
        // %s slot.
        if (!relatedTags.isEmpty()) {
            dataBinders.add(new TagDataBinder(adapter, relatedTags,
                    "nx://multilevelList/?listName=PagesByTag&listLevel=1&tag_oid=%s&queryPageSize=20",
                    getTableName(), resHelper));
        }

        adapter.addAllBinder(dataBinders);
        this.adapter = adapter;
    }

    private PageDetailMainSection buildMainSection() {
        // Returns null without a model, which is why the caller checks before adding the main
        // binder.
        if (getDataModel() == null) {
            return null;
        }

        Asset imageMainAsset = getDataModel().imageMainAsset();

        return new PageDetailMainSection.Builder()
                .name(getDataModel().getName())
                .imageUrl(imageMainAsset != null ? imageMainAsset.getAssetUrl() : null)
                .description(getDataModel().getDescription())
                .build();
    }

    private List<Asset> buildPlannerCreatedPhotos() {
        if (getDataModel() == null) {
            return Collections.emptyList();
        }

        Page page = getDataModel();
        return page.imageDetailAssets();
    }

    /**
     * Keeps only assets typed exactly "DOCUMENT"; it assumes a loaded model because it is only
     * called from buildOtherObjects after its guard.
     */
    private List<Asset> buildDocuments() {
        final List<Asset> docAssets = new ArrayList<>();
        List<Asset> assets = getDataModel().documentAssets();
        for (Asset asset : assets) {
            if ("DOCUMENT".equals(asset.getAssetType())) {
                docAssets.add(asset);
            }
        }

        return docAssets;
    }

    private List<Tag> buildTags() {
        // Tags are sorted by name without regard to case.
        return Tag.getRelatedTagsForEntity(getTableName(),
                getOid(), "name COLLATE NOCASE ASC");
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        View view = getView();
        // If the view is already destroyed when fetching ends, the list is not set up.
        if (view == null) return;

        recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Change animations are turned off so item updates redraw in place without a cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        if (listState != null) {
            // Applied after the adapter is set so the saved position maps onto the loaded items.
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        ((ProgressBar) view.findViewById(R.id.view_detail_main_progressbar)).setVisibility(View.GONE);
    }

    @Override
    protected String getTableName() {
        return "pages";
    }

    @Override
    protected String getDetailContentTitle() {
        return getDataModel() != null ? getDataModel().getName() : null;
    }

    @Override
    protected void logPageViewedMetric() {
        super.logPageViewedMetric();
        // Records the view as type "page" with this oid; the two remaining fields are left null.
        CCPageViewFact.track("page", getOid(), null, null);
    }

}
