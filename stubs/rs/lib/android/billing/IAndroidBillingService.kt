// A stand-in for the Android side of a store's billing service (Play Billing, RuStore: outside
// services that can't be had here). It marks a BillingService that runs on Android; the stand-in
// billing service (billing.StandInBillingService) is one. Nothing calls a member of it.
package rs.lib.android.billing

interface IAndroidBillingService
