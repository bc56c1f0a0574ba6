/*
 * A contract for detail data whose optional asset supplies the cover image URL.
 */
package com.evviren.nyarchives.ui.main.details

import com.evviren.nyarchives.data.Asset

interface ItemDetailsModel {
    val asset: Asset?
}
