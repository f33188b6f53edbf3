package com.adobe.ayv.socialshare;

import javax.inject.Inject;
import javax.inject.Singleton;

/** TODO:
 *  The following actions can be made generic to be available for any type of content that
 *  implements the ShareableAsset interface or something similar.
 *      -Email the file and, if possible, its network URL
 *      -Email the network URL
 *      -Share via internal MFA method
 *
 *  Consider adding a parameter defining the type of Activity being opened to this service,
 *  possibly an enum defined in this class. This will help us provide custom handling for
 *  certain Activitys, such as Facebook and Twitter posting, if necessary.
 *
 */

@Singleton
public class SocialShareService {
    // CONSTRUCTORS
    @Inject
    public SocialShareService() {
    }
}
