# The last step of a firmware update, run from the install folder after the zip is extracted.
sync
