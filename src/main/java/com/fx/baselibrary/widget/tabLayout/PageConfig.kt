/*
 * Holds the tab titles and icon base names, each indexed by page position.
 */
package com.fx.baselibrary.widget.tabLayout

class PageConfig(internal val titleList: List<String>, internal val iconList: List<String>)
