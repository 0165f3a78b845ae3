package filters

/** The genre or country grid: a card each, a tap opens its results. */
typealias FilterItemsAdapter = home.ItemsAdapter
