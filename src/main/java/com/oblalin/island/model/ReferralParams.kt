package com.oblalin.island.model

/**
 * The five stored utm values of the install referral.
 */
data class ReferralParams(
    val utmSource: String?,
    val utmMedium: String?,
    val utmTerm: String?,
    val utmContent: String?,
    val utmCampaign: String?
)
