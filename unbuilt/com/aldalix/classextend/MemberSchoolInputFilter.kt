/*
 * Declares a subclass of MemberNameInputFilter that adds or overrides nothing, so it behaves
 * exactly like its parent.
 */
package com.aldalix.classextend

class MemberSchoolInputFilter: MemberNameInputFilter() {

}
