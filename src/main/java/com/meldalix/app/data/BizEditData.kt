package com.meldalix.app.data

/** Everything the business editor loads: the business, its buttons and the icon presets. */
data class BizEditData(
    val business: BizDetail,
    val buttons: List<BizButton>,
    val presets: List<PresetGroup>,
)
