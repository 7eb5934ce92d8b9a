/*
 * Body and answer of the organisation/courses call; CourseBottomFragment shows only each item's
 * name.
 */
package com.talnenia.connect.admin.model.enquiry

data class CourseOfferedItem(val _id: String?, val name: String?)

data class ReqFetchOrgCourses(val orgId: String)

data class RespFetchOrgCourses(val courseOffered: List<CourseOfferedItem?>?)
