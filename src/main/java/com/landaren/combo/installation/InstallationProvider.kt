package com.landaren.combo.installation

import androidx.core.content.FileProvider

/**
 * FileProvider
 */
class InstallationProvider : FileProvider()
