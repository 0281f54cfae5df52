package app.zenvavan.android.ai

// A customer status is its label only (OrgRules.STATUSES: one name per status, in order).
typealias CustomerStatus = String
