package alsarel.crypto

// Contact card: an address and a display name.
data class Card(val address: String, val name: String)
