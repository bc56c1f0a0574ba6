/*
 * Carries the column count, width and spacing that each component's layout receives.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

data class ArticleMetrics(val columnCount: Int,
                          val width: Int,
                          val spacing: Int)
