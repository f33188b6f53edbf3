// Nothing to do: no caller needs more of this script.
