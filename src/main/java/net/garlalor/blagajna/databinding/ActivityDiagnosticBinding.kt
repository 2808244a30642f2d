package net.garlalor.blagajna.databinding

// The view binding that Android's build generates for activity_diagnostic.xml; diagnostic only
// declares it, so it has no member.
class ActivityDiagnosticBinding
