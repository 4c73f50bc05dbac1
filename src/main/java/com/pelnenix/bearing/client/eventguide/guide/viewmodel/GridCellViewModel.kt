package com.pelnenix.bearing.client.eventguide.guide.viewmodel

/** An item of a grid card: how many columns and rows of the grid it spans. */
interface GridCellViewModel {
    val columnSpan: Int
    val rowSpan: Int
}
