/*
 * Holds optional per-property values for a view animation, where a null field leaves that property
 * unanimated.
 */
package com.aldalix.utils

data class ViewAnimData(
    //对不同的视图动画，只设置其中某些
    //例如设置alpha和visibility
    //例如设置width和height
    var alpha: Float? = null,
    var translationY: Float? = null,
    var width: Int? = null,
    var height: Int? = null,
    var beginVisibility: Int? = null,
    var endVisibility: Int? = null
)
