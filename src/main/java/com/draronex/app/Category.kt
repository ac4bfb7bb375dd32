package com.draronex.app

/** 백업·복원할 수 있는 항목과 화면에 보일 이름·아이콘이에요. */
enum class Category(val label: String, val icon: Int) {
    CONTACTS("연락처", R.drawable.ic_contacts),
    SMS("문자", R.drawable.ic_sms),
    CALLS("통화 기록", R.drawable.ic_call),
    PHOTOS("사진", R.drawable.ic_photo),
    VIDEOS("동영상", R.drawable.ic_video),
}
