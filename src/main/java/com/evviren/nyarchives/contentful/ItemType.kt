package com.evviren.nyarchives.contentful

enum class ItemType(val value: String?) {
    /** Entry or Asset row */
    Entry("Entry"),
    Asset("Asset"),

    /** Deleted Entry or Asset Row */
    DeletedEntry("DeletedEntry"),
    DeletedAsset("DeletedAsset"),
    Link("Link"),
    Unknown(null);

    companion object {
        /**
         * Null maps to Unknown; any other unmatched string throws NoSuchElementException.
         */
        fun from(findValue: String?): ItemType = ItemType.values().first { it.value == findValue }
    }
}
