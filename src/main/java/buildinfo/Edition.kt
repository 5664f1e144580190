package buildinfo

import app.edition.AppEdition

/** The build's edition is the app's edition (StoreConfig.edition): FREE carries ads and in-app purchases, UNLIMITED is paid for up front. */
typealias Edition = AppEdition
