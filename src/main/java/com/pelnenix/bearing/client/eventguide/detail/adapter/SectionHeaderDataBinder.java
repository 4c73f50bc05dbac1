package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;

/**
 * The title row of a section of a detail page (hidden while its text is empty).
 */
public class SectionHeaderDataBinder extends SimpleTextDataBinder {

    public SectionHeaderDataBinder(RecyclerViewDataBindAdapter parent, String text) {
        this(parent, text, 0);
    }

    public SectionHeaderDataBinder(RecyclerViewDataBindAdapter parent, String text, int automationId) {
        super(parent, R.layout.view_detail_section_header, R.id.view_detail_section_header_title, text, automationId);
    }
}
