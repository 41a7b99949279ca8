package com.example.microsmart

import androidx.compose.runtime.MutableState

// Adds the contact's number to the selection, or removes it if already selected.
class ToggleContactSelection(
    private val isSelected: Boolean,
    private val contact: ContactEntity,
    private val selectedMembersState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set so the state change is observed; isSelected is fixed when this is
        // built.
        selectedMembersState.value = if (isSelected) {
            selectedMembersState.value - contact.number
        } else {
            selectedMembersState.value + contact.number
        }
    }
}
