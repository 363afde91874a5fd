package alsarel.android

// ---------------- Contacts ----------------

data class Contact(val name: String, val pubB64: String, val address: String, val fp: String)
