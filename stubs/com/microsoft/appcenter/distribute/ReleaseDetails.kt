// A stand-in for AppCenter Distribute's ReleaseDetails (AppCenter is an outside service that can't
// be had here): the details of a release offered as an in-app update. No release is ever offered
// here, and the app's update downloaders call none of its members.
package com.microsoft.appcenter.distribute

class ReleaseDetails
