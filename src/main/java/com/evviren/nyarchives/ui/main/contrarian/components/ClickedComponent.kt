/*
 * Result of a hit test: the component hit, an optional link and an optional article id.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

data class ClickedComponent(val component: ContrarianComponent,
                            val link: String?,
                            val articleId: String? = null)
