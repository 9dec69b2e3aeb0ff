package menu

/**
 * Where an item sits in a group of menu rows; filterBackground rounds the group's outer corners.
 */
enum class MenuItemPosition {
    top,
    mid,
    down
}
