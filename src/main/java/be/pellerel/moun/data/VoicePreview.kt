package be.pellerel.moun.data

import kotlinx.serialization.Serializable

// Extrait d'une voix : le chemin de l'audio à écouter.
@Serializable
data class VoicePreview(val url: String)
