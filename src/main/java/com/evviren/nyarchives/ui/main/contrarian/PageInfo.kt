package com.evviren.nyarchives.ui.main.contrarian

import androidx.annotation.IdRes

import com.evviren.nyarchives.data.contrarian.ContrarianPage

/**
 * One entry of the newspaper's menu and pager: a content page, or a chart named by its menu id.
 */
data class PageInfo(val page: ContrarianPage?, @IdRes val chartID: Int?)
