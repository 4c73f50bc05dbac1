package com.pelnenix.bearing.client.global.model.list;

/**
 * A model whose list is divided into sections.
 */
public interface ISectionedModel extends IModel {

    /**
     * @return the header text of the section the position belongs to (for a model holding its headers as items,
     * the header text at a header position and null elsewhere)
     */
    String getHeaderStringForPosition(int position);
}
