/*
 * Preview view callbacks: synced StoryBean content or a failure.
 */
package com.valnorel.mobile.mvpview

import com.valnorel.mobile.beans.StoryBean

interface IPreviewView {
    fun onSyncContent(list: List<StoryBean>)

    fun onFailed()
}
