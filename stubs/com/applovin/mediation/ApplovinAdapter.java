// Stand-in for the AppLovin mediation adapter (not served on Maven Central): the class that
// request extras are addressed to.
package com.applovin.mediation;

public class ApplovinAdapter {
}
